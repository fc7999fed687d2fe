/*
 * Validates configuration values for one ConfigurationObject class using annotations read once by
 * reflection in the constructor. @IdentityPattern on the class becomes a regex for configuration
 * ids, and @Required and @ValuePattern on fields fill two maps keyed by property name.
 * beforeSetProperty checks a single key and value as it is set, while beforeSave checks the id and
 * then every required and patterned property of a whole Properties set. Each failure surfaces as
 * an IllegalArgumentException, and values are URL-decoded as UTF-8 before pattern matching.
 */
package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.Required;
import com.ibm.ecm.configuration.annotations.ValuePattern;
import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

class ConfigValueProcessor
{

	private Map<String, String> validator;
	private Map<String, Boolean> required;
	private String idRegex;
	private final Class<?> cls;

	public ConfigValueProcessor(Class<?> cls)
	{
		this.cls = cls;
		// Both loads finish in the constructor, so the maps and idRegex are fixed before any
		// validation call.
		loadClassAnnotations();
		loadFieldAnnotations();
	}

	@SuppressSecurityTrace
	private void loadFieldAnnotations()
	{
		validator = new HashMap<>();
		required = new HashMap<>();
		for (Field field : cls.getDeclaredFields())
		{
			for (Annotation annotation : field.getDeclaredAnnotations())
			{
				// Errors reading one field are logged and that annotation is skipped, so the
				// remaining fields still load.
				try
				{
					if (annotation.annotationType() == Required.class)
					{
						boolean value = ((Required) annotation).value();
						setValue(required, field, value);
					}
					if (annotation.annotationType() == ValuePattern.class)
					{
						String value = ((ValuePattern) annotation).value();
						setValue(validator, field, value);
					}
				}
				catch (IllegalAccessException e)
				{
					Logger.logWarning(this, "loadFieldAnnotations", "IllegalAccessException: {0}", e.getMessage());
				}
				catch (SecurityException e)
				{
					Logger.logWarning(this, "loadFieldAnnotations", "SecurityException: {0}", e.getMessage());
				}
			}
		}
	}

	private <T> void setValue(Map<String, T> map, Field field, T value) throws IllegalAccessException
	{
		String key = getFieldString(field);
		// A key that resolves to null or empty is dropped, so that field's annotation has no
		// effect.
		if (key != null && !key.isEmpty())
		{
			map.put(key, value);
		}
	}

	private String getFieldString(Field field) throws IllegalAccessException
	{
		// Without this, field.get could not read private static constants such as the
		// property-name fields of the config classes.
		field.setAccessible(true);
		String key;
		try
		{
			// A static field's value is used as the key
			key = (String) field.get(cls);
		}
		catch (IllegalArgumentException e)
		{
			// If not static, use name as key.
			key = field.getName();
		}
		return key;
	}

	private void loadClassAnnotations()
	{
		if (cls.isAnnotationPresent(IdentityPattern.class))
		{
			IdentityPattern pattern = cls.getAnnotation(IdentityPattern.class);
			String value = pattern.value();
			// An empty annotation value falls back to the system-wide pattern name, which
			// IdentityPattern.Type.valueOf resolves and which throws for an unknown name. Without
			// that, the built-in pattern applies: a letter or digit, then letters, digits, hyphens
			// or underscores. For example, "desk_1-a" passes and "-desk" fails.
			if (value == null || value.isEmpty())
			{
				String defaultValue = SystemProperties.singleton().defaultConfigIdPattern();
				if (defaultValue != null && !defaultValue.isEmpty())
				{
					value = IdentityPattern.Type.valueOf(defaultValue).pattern();
				}
				else
				{
					value = "[a-zA-Z0-9]+[a-zA-Z0-9-_]*";
				}
			}
			String suffix = pattern.suffix();
			if (suffix == null)
			{
				suffix = "";
			}
			// With the built-in pattern and an empty suffix this yields
			// ^[a-zA-Z0-9]+[a-zA-Z0-9-_]*$.
			idRegex = "^" + value + suffix + "$";
		}

	}

	private boolean isRequiredValid(String key, String value)
	{
		if (required.containsKey(key))
		{
			Boolean req = required.get(key);
			// A key marked @Required(false) always passes. Otherwise a null or whitespace-only
			// value fails.
			return !req || !isEmpty(value);
		}
		return true;
	}

	private boolean isValuePatternValid(String key, String value)
	{
		// Empty values skip the pattern check and are left to the required check.
		if (!isEmpty(value) && validator.containsKey(key))
		{
			String validation = validator.get(key);
			try
			{
				// Decoding first means "a%2Db" is matched as "a-b" and "a+b" as "a b".
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Ignore the exception and use original value
			}
			boolean matches = value.matches(validation);
			if (!matches)
			{
				Logger.logDebug(this, "isValuePatternValid", "Invalid: <{0}, {1}>", key, value);
			}
			return matches;
		}
		return true;
	}

	public String beforeSetProperty(String key, String value) throws IllegalArgumentException
	{
		// A null or padded key is normalised to its trimmed form before the map lookups.
		key = Optional.ofNullable(key).orElse("").trim();
		boolean valid = isRequiredValid(key, value);
		if (!valid)
		{
			throw new IllegalArgumentException("A required field is missing: " + key);
		}
		valid = isValuePatternValid(key, value);
		if (!valid)
		{
			throw new IllegalArgumentException("A the key value is invalid: " + key);
		}

		// Returns the original value, not the URL-decoded form used for matching.
		return value;
	}

	void beforeSave(Properties properties, String id) throws IllegalArgumentException
	{
		// Runs the id, required and pattern checks in that order, so the first failing category
		// decides the exception message.
		validateId(id);
		validateAllRequired(properties);
		validateAllValuePatterns(properties);
	}

	private void validateAllValuePatterns(Properties properties)
	{
		// Collects every failing key so that one exception names them all. A property missing from
		// the set counts as empty and passes.
		List<String> invalidProps = validator
				.entrySet().stream().filter(e -> {
					String s = properties.getProperty(e.getKey());
					return !isValuePatternValid(e.getKey(), s);
				}).map(Map.Entry::getKey).collect(Collectors.toList());
		if (!invalidProps.isEmpty())
		{
			throw new IllegalArgumentException("Invalid value properties: " + invalidProps);
		}
	}

	private void validateAllRequired(Properties properties)
	{
		// Only keys flagged true are enforced. For example, with {name: true, desc: false} and
		// neither property set, the message lists only name.
		List<String> missingProps = required
				.entrySet().stream().filter(e -> {
					Boolean b = e.getValue();
					return b != null && b;
				}).filter(e -> {
					String s = properties.getProperty(e.getKey());
					return isEmpty(s);
				}).map(Map.Entry::getKey).collect(Collectors.toList());
		if (!missingProps.isEmpty())
		{

			throw new IllegalArgumentException("Missing required properties: " + missingProps);
		}
	}

	public void validateId(String value)
	{
		// A null id, or a class with no @IdentityPattern, skips the check.
		if (idRegex != null && value != null)
		{
			boolean valid = value.matches(idRegex);
			if (!valid)
			{
				throw new IllegalArgumentException("Invalid configuration ID: " + value);
			}
		}
	}

	private boolean isEmpty(String value)
	{
		return value == null || value.trim().isEmpty();
	}

}
