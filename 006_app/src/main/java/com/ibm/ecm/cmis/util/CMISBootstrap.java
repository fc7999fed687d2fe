package com.ibm.ecm.cmis.util;

import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.exceptions.BaseCMISException;
import com.ibm.ecm.cmis.exceptions.CMISAuthenticationException;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.integration.common.authentication.exception.AuthenticationException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the parts of the CMIS server that all requests share: the configuration, the domain (the
 * data access layer over the content engine) and the handler that turns failures into CMIS
 * exceptions. They are created on first use.
 */
public class CMISBootstrap
{
	private static Log logger = LogFactory.getLog(CMISBootstrap.class);

	private static CMISBootstrap singleton = null;

	private final CMISConfig cmisConfig;
	private final CMISDomain domain;
	private final ExceptionHandler exceptionHandler;

	private CMISBootstrap()
	{
		cmisConfig = new CMISConfig();
		domain = new CMISDomain(cmisConfig);
		ExceptionHandler handler = null;
		String handlerClass = cmisConfig.getExceptionHandlerClass();
		if (handlerClass != null)
		{
			try
			{
				handler = (ExceptionHandler) Class.forName(handlerClass).newInstance();
			}
			catch (Exception e)
			{
				logger.error("Cannot create the exception handler " + handlerClass + ", using the default one.", e);
			}
		}
		exceptionHandler = (handler != null) ? handler : new P8ExceptionHandler();
	}

	public static synchronized CMISBootstrap getSingletonObject()
	{
		if (singleton == null)
		{
			singleton = new CMISBootstrap();
		}
		return singleton;
	}

	public CMISConfig getCmisConfig()
	{
		return cmisConfig;
	}

	public CMISDomain getDomain()
	{
		return domain;
	}

	public ExceptionHandler getExceptionHandler()
	{
		return exceptionHandler;
	}

	/**
	 * Turns a failure of a request into the exception the servlet answers with. An implementation
	 * rethrows CMIS exceptions, and exceptions of the authentication filter, unchanged.
	 */
	public interface ExceptionHandler
	{
		public void handleException(Exception e) throws ServletException, IOException;
	}

	/**
	 * Translates content engine failures into the CMIS exceptions of their kind; anything else
	 * becomes a CMIS runtime exception. ServletException and IOException pass unchanged.
	 */
	public static class P8ExceptionHandler implements ExceptionHandler
	{
		public void handleException(Exception e) throws ServletException, IOException
		{
			if (e instanceof BaseCMISException)
			{
				throw (BaseCMISException) e;
			}
			if (e instanceof AuthenticationException && e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
			if (e instanceof ServletException)
			{
				throw (ServletException) e;
			}
			if (e instanceof IOException)
			{
				throw (IOException) e;
			}
			for (Throwable t = e; t != null; t = t.getCause())
			{
				if (t instanceof EngineRuntimeException)
				{
					throw translate((EngineRuntimeException) t);
				}
				if (t instanceof BaseCMISException)
				{
					throw (BaseCMISException) t;
				}
			}
			if (e instanceof IllegalArgumentException)
			{
				// NumberFormatException among them: a request argument that does not parse
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			logger.error("Request failed", e);
			throw new CMISRuntimeException(MessageIdEnum.INTERNAL_ERROR_1, String.valueOf(e));
		}

		/** The CMIS exception for a content engine failure. */
		public static BaseCMISException translate(EngineRuntimeException e)
		{
			ExceptionCode code = e.getExceptionCode();
			String detail = e.getMessage();
			BaseCMISException result;
			if (code == ExceptionCode.E_OBJECT_NOT_FOUND)
			{
				result = new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1, detail);
			}
			else if (code == ExceptionCode.E_NOT_AUTHENTICATED)
			{
				result = new CMISAuthenticationException(detail);
			}
			else if (code == ExceptionCode.E_ACCESS_DENIED)
			{
				result = new CMISRuntimeException(MessageIdEnum.PERMISSION_DENIED_0);
				result.setHttpErrorCode(HttpServletResponse.SC_FORBIDDEN);
			}
			else if (code == ExceptionCode.E_OBJECT_MODIFIED)
			{
				result = new ConstraintViolationException(MessageIdEnum.UPDATE_CONFLICT_0);
			}
			else if (code == ExceptionCode.E_NOT_UNIQUE || code == ExceptionCode.DB_NOT_UNIQUE)
			{
				result = new ConstraintViolationException(MessageIdEnum.NAME_CONSTRAINT_VIOLATION_0);
			}
			else if (code == ExceptionCode.E_OBJECT_REFERENCED)
			{
				result = new ConstraintViolationException(MessageIdEnum.DELETE_NON_EMPTY_FOLDER_0);
			}
			else if (code == ExceptionCode.E_RESERVATION_EXISTS || code == ExceptionCode.E_NOT_SUPPORTED)
			{
				result = new ConstraintViolationException(MessageIdEnum.VERSIONING_ERROR_0);
			}
			else if (code == ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR)
			{
				result = new InvalidArgumentException(MessageIdEnum.SQL_PARSE_ERROR_2, detail, "");
			}
			else if (Arrays.asList(ExceptionCode.E_BAD_VALUE, ExceptionCode.E_BAD_CLASSID, ExceptionCode.E_REQUIRED_VALUE_ABSENT,
					ExceptionCode.API_INVALID_PROPERTY_TYPE, ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES,
					ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY, ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED).contains(code))
			{
				result = new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, code.getErrorId(), detail);
			}
			else
			{
				result = new CMISRuntimeException(MessageIdEnum.RUNTIME_ERROR_0);
			}
			result.initCause(e);
			return result;
		}
	}
}
