/*
 * Redeclares the Struts upload file methods with the same signatures, so any implementation of
 * this interface is also accepted wherever a Struts FormFile is expected.
 */
package com.ibm.ecm.jaxrs.upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The interface for a single file, extending the Struts version of this interface.
 */
public interface FormFile extends org.apache.struts.upload.FormFile {
  @Override
  String getContentType();

  @Override
  void setContentType(String contentType);

  @Override
  int getFileSize();

  @Override
  void setFileSize(int fileSize);

  @Override
  String getFileName();

  @Override
  void setFileName(String fileName);

  @Override
  byte[] getFileData() throws FileNotFoundException, IOException;

  /**
   * Like getFileData, opening the stream may throw when the file content cannot be read.
   */
  @Override
  InputStream getInputStream() throws FileNotFoundException, IOException;

  @Override
  void destroy();
}
