/*
 * Registers JSON4J JSONObject as a JAX-RS entity type for JSON bodies in both directions. The
 * runtime selects it by the listed media types, checks the Java type with isReadable or
 * isWriteable, and only then parses the body with readFrom or serialises it with writeTo. The
 * array provider next to it works in the same way for JSONArray, so the two can be registered
 * together.
 */
package com.ibm.ecm.task.utils;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS provider that reads and writes JSON4J objects as UTF-8 JSON, so REST clients can use
 * JSONObject entities (e.g. getEntity(JSONObject.class)).
 */
@Provider
@Consumes({ MediaType.APPLICATION_JSON, "text/json" })
@Produces({ MediaType.APPLICATION_JSON, "text/json" })
public class JSON4JObjectProvider implements MessageBodyReader<JSONObject>, MessageBodyWriter<JSONObject> {

	// A JSONObject subclass is accepted too, because the check is isAssignableFrom.
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONObject.class.isAssignableFrom(type);
	}

	public JSONObject readFrom(Class<JSONObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		// The whole stream is read as UTF-8 text and parsed as one JSON object.
		return JSONObject.parse(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
	}

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONObject.class.isAssignableFrom(type);
	}

	public long getSize(JSONObject t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// unknown in advance
		return -1;
	}

	// getSize returned -1 for this call, so no length is fixed before serialising.
	public void writeTo(JSONObject t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		// Serialised straight onto the stream as UTF-8.
		t.serialize(new OutputStreamWriter(entityStream, StandardCharsets.UTF_8));
	}
}
