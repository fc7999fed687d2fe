package com.ibm.ecm.crypto;

/**
 * A failure to encrypt, decrypt or manage keys. The arguments are the values the failed operation
 * worked on, for the log.
 */
public class CipherException extends Exception {
  private static final long serialVersionUID = 1L;

  private final String[] args;

  public CipherException(String message, Throwable cause, String[] args) {
    super(message, cause);
    this.args = args != null ? args.clone() : new String[0];
  }

  public String[] getArgs() {
    return args.clone();
  }
}
