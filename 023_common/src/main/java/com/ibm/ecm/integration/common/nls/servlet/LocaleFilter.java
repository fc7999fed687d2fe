package com.ibm.ecm.integration.common.nls.servlet;

import com.ibm.ecm.integration.common.nls.LocaleHandler;
import com.ibm.ecm.integration.common.nls.LocaleHandlerFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Base filter that puts the client locale on the current thread for one request and resets it
 * after the chain returns. Subclasses supply the before and after hooks.
 */
public abstract class LocaleFilter implements Filter {
  
  public void destroy() {
  }
  
  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain filterChain) throws IOException,
                                                       ServletException {
    
    boolean doNext = true;
    
    //set client local on current thread
    LocaleHandler localeHandler = LocaleHandlerFactory.getHandler();
    // The cast means only HTTP requests can pass through this filter; any other request type
    // throws ClassCastException.
    localeHandler.setClientLocale((HttpServletRequest)request);
    
    try {
    //call hook for non-servlet filter chains to take action based on request before next in chain
    doNext = beforeNextInChain(request, response);
    
    //do next in chain
    if(doNext) {
      // When the before hook returns false, the rest of the chain is skipped, but the after hook
      // and the locale reset still run.
      filterChain.doFilter(request, response);
    }
    
    //call hook for non-servlet filter chains to take action after next in chain
    afterNextInChain(request, response);
    } finally {
    
    //clean up thread
    localeHandler = LocaleHandlerFactory.getHandler();
    if(localeHandler != null) {
      localeHandler.resetAllLocales();
    }
    }
  }
  
  /**
   * Return false to keep the request from reaching the rest of the chain.
   */
  public abstract boolean beforeNextInChain(ServletRequest request, ServletResponse response) throws IOException, ServletException;
  
  public abstract void afterNextInChain(ServletRequest request, ServletResponse response) throws IOException, ServletException;

  public void init(FilterConfig filterConfig) throws ServletException {
  }
}
