/*
 * Redeclares Struts multipart handler methods with the same signatures and adds one constant, so
 * implementations also satisfy the Struts interface.
 */
package com.ibm.ecm.jaxrs.upload;

import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The interface for handling multipart requests, extending the Struts version of this interface.
 */
public interface MultipartRequestHandler extends org.apache.struts.upload.MultipartRequestHandler {
  /**
   * An interface constant, so handlers and their callers share a single attribute name string.
   */
  String ATTRIBUTE_MAX_LENGTH_EXCEEDED = "com.ibm.ecm.jaxrs.upload.MaxLengthExceeded";

  @Override
  void handleRequest(HttpServletRequest request) throws ServletException;

  @Override
  Hashtable getTextElements();

  @Override
  Hashtable getFileElements();

  @Override
  Hashtable getAllElements();

  @Override
  void rollback();

  @Override
  void finish();
}
