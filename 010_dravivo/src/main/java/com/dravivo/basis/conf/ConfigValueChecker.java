/*
 * Turns raw entries of a mutable configuration map into typed values: File, Boolean, String, hash
 * algorithm, Integer, Long, Map, a development flag and RoundingMode. Each check method reads
 * conf.get(key) and asks useConfigValue whether the new value should replace the current one. If
 * it should, the method converts the value, accepting several input types, and removes the key; if
 * not, the current value is returned and the key is removed anyway. When a check throws, the key
 * stays in the map. The logger comes from an OSGi reference, so setLogger must run before any
 * check that logs.
 */
package com.dravivo.basis.conf;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.HashAlgorithmType;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import scala.jdk.javaapi.CollectionConverters;

@Component(service = ConfigValueChecker.class)
public class ConfigValueChecker
{

	/**
	 * Null until setLogger is injected; checks that call trace or warn before then throw
	 * NullPointerException.
	 */
	private ILogNode logger;

	@Reference
	public void setLogger(ILogManager logger)
	{
		// Keeps only the "Configuration" node, not the manager itself.
		this.logger = logger.getLogNode("Configuration");
	}

	/** method checks an existing file and returns that File from the store
	 *
	 * @param conf configuration store
	 * @param key configuration key
	 * @param cur existing configuration value (if set, no need to checkFile again)
	 * @param exists code should fail if the file is not writable
	 * @param isDirectory overwrite existing value, if - for example - buildconfig already set this field
	 */
	File checkFile(Map<String, Object> conf, String key, File cur, boolean exists, boolean isDirectory)
	{
		// The caller's isDirectory argument is forwarded into the overwrite parameter, with isFile
		// true and isDirectory false.
		return checkFileOrDirectory(conf, key, cur, exists, true, false, isDirectory);
	}

	File checkDirectory(Map<String, Object> conf, String key, File cur, boolean exists, boolean isDirectory)
	{
		// As checkFile, but with isFile false and isDirectory true; the last argument again
		// becomes overwrite.
		return checkFileOrDirectory(conf, key, cur, exists, false, true, isDirectory);
	}

	/** general method for checking a fileOrDirectory and returning it
	 *
	 * @param conf configuration store
	 * @param key configuration key
	 * @param cur existing configuration value (if set, no need to checkFile again)
	 * @param exists code should fail if the file is not writable
	 * @param isFile code should fail if the value is not a regular file
	 * @param isDirectory code should fail if the value is not a directory
	 * @param overwrite overwrite existing value, if - for example - buildconfig already set this field
	 */
	File checkFileOrDirectory(Map<String, Object> conf, String key, File cur,  boolean exists, boolean isFile, boolean isDirectory, boolean overwrite) throws DravivoRuntimeException
	{
		File val = null;
		Object o = conf.get(key);
		// On false the key has already been removed by useConfigValue, so the previous value wins.
		if (!useConfigValue(o, cur, overwrite, conf, key))
		{
			return cur;
		}

		if (o instanceof String)
		{
			// Surrounding whitespace is dropped, e.g. " /data/x " becomes the File /data/x.
			String s = ((String) o).trim();
			val = new File(s);
		}
		else if (o instanceof File)
		{
			val = (File) o;
		}
		else
		{
			throw new DravivoRuntimeException(key + " should have a String or File value");
		}

		// Each type test runs only when exactly one of isFile and isDirectory is set; with both
		// true, only readability and writability are checked.
		if ((!isDirectory && isFile) && !val.isFile())
		{
			processError(key + " " + val + " is not a regular file");
		}
		if (isDirectory && !isFile && !val.isDirectory())
		{
			processError(key + " " + val + " is not a directory");
		}
		// Readability is required in every case; writability only when exists is true.
		if (!val.canRead())
		{
			processError(key + " " + val + " is not readable by this process");
		}
		if (exists && !val.canWrite())
		{
			processError(key + " " + val + " is not writable by this process");
		}

		// Reached only after every check passes, unless a subclass's processError returns instead
		// of throwing, in which case the value is accepted anyway.
		conf.remove(key);
		logger.trace(key + " set to " + val);
		return val;
	}

	/**
	 * Just a hook for derived configuration classes to get the message without throwing immediately
	 * @param msg error message
	 */
	protected void processError(String msg)
	{
		// The base version throws on the first problem. An override that returns lets the calling
		// check continue and still return its value.
		throw new DravivoRuntimeException(msg);
	}

	boolean useConfigValue(Object newVal, Object existVal, boolean overwrite, Map<String, Object> conf,
			String key)
	{

		// Covers both a missing key and a key mapped to null; removing it clears a null entry.
		if (null == newVal)
		{
			// If the user didn't provide a new value, then set it to the old value.
			conf.remove(key);
			return false;
		}

		// The new value is used when nothing is set yet or overwrite is true. With cur set and
		// overwrite false, the map value is discarded.
		if (null == existVal || overwrite)
		{
			// If the old value has not been set or if it is set and overwrite the value, then make the new value as effective.
			return true;
		}

		// The old value has been set. Use that instead of the new value.
		logger.trace(key + " already set, and not overwriting, removing value: " + newVal);
		conf.remove(key);
		return false;
	}

	Boolean checkBoolean(Map<String, Object> conf, String key, Boolean cur, boolean overwrite)
	{
		Object valBoolean = conf.get(key);
		if (!useConfigValue(valBoolean, cur, overwrite, conf, key))
		{
			return cur;
		}

		Boolean b;
		if (valBoolean instanceof Boolean)
		{
			b = (Boolean) valBoolean;
		}
		else if (valBoolean instanceof Integer)
		{
			Integer bi = (Integer) valBoolean;
			// Only 0 and 1 are accepted; 2 or -1 throws.
			if (bi == 1)
			{
				b = true;
			}
			else if (bi == 0)
			{
				b = false;
			}
			else
			{
				throw new DravivoRuntimeException(key
						+ " should have a string, integer or boolean value, representing true or false, 1 or 0");
			}
		}
		else if (valBoolean instanceof String)
		{
			// Matching ignores case and surrounding spaces, so " TRUE " and "1" give true; "yes"
			// throws.
			String s = ((String) valBoolean).trim().toLowerCase();
			if (s.equals("true") || s.equals("1"))
			{
				b = true;
			}
			else if (s.equals("false") || s.equals("0"))
			{
				b = false;
			}
			else
			{
				throw new DravivoRuntimeException(key
						+ " should have a string, integer or boolean value, representing true or false, 1 or 0");
			}
		}
		else
		{
			throw new DravivoRuntimeException(key
					+ " should have a string, integer or boolean value, representing true or false, 1 or 0");
		}
		conf.remove(key);
		logger.trace(key + " set to " + b);
		return b;
	}

	String checkString(Map<String, Object> conf, String key, String cur,
			boolean overwrite)
	{
		Object valString = conf.get(key);
		if (!useConfigValue(valString, cur, overwrite, conf, key))
		{
			return cur;
		}

		if (valString instanceof String)
		{
			// The stored string is trimmed, so "  abc " becomes "abc".
			String s = ((String) valString).trim();
			conf.remove(key);
			logger.trace(key + " set to " + s);
			return s;
		}
		throw new DravivoRuntimeException(key + " should have a string value");
	}

	HashAlgorithmType checkHashAlgorithm(Map<String, Object> conf, String key, HashAlgorithmType cur, boolean overwrite)
	{
		Object valString = conf.get(key);
		if (!useConfigValue(valString, cur, overwrite, conf, key))
		{
			return cur;
		}

		HashAlgorithmType result;
		if (valString instanceof HashAlgorithmType)
		{
			result = (HashAlgorithmType) valString;
		}
		else if (valString instanceof String)
		{
			// Upper-casing lets lowercase input match an enum constant of the same name. Unlike
			// the other checks, this one writes no trace log.
			String algorithmName = ((String) valString).trim().toUpperCase();
			try
			{
				result = HashAlgorithmType.valueOf(algorithmName);
			}
			catch (IllegalArgumentException e)
			{
				throw new DravivoRuntimeException("Hash algorithm " + algorithmName + " is not supported: " + e.getMessage());
			}
		}
		else
		{
			throw new DravivoRuntimeException(key + " should have a string or HashAlgorithmType enum value");
		}
		conf.remove(key);
		return result;
	}

	Integer checkInteger(Map<String, Object> conf, String key, Integer cur, boolean overwrite)
	{
		Object valInteger = conf.get(key);
		if (!useConfigValue(valInteger, cur, overwrite, conf, key))
		{
			return cur;
		}

		Integer iv;
		if (valInteger instanceof Integer)
		{
			iv = (Integer) valInteger;
		}
		else if (valInteger instanceof String)
		{
			String s = ((String) valInteger).trim();
			try
			{
				// Accepts only whole numbers in int range; "1.5" or "9999999999" throws.
				iv = Integer.valueOf(s);
			}
			catch (NumberFormatException e)
			{
				throw new DravivoRuntimeException(key + " option should have an integer value: " + e.getMessage());
			}
		}
		else
		{
			throw new DravivoRuntimeException(key
					+ " should have an integer value, or a string value representing a number");
		}
		conf.remove(key);
		logger.trace(key + " set to " + iv);
		return iv;
	}

	Long checkLong(Map<String, Object> conf, String key, Long cur, boolean overwrite)
	{
		Object valInteger = conf.get(key);
		if (!useConfigValue(valInteger, cur, overwrite, conf, key))
		{
			return cur;
		}

		Long iv;
		if (valInteger instanceof Long)
		{
			iv = (Long) valInteger;
		}
		else if (valInteger instanceof Integer)
		{
			// Integer is widened to Long; other Number types such as Short fall through to the
			// error.
			iv = ((Integer) valInteger).longValue();
		}
		else if (valInteger instanceof String)
		{
			String s = ((String) valInteger).trim();
			try
			{
				iv = Long.valueOf(s);
			}
			catch (NumberFormatException e)
			{
				throw new DravivoRuntimeException(key + " option should have a 'long' value: " + e.getMessage());
			}
		}
		else
		{
			throw new DravivoRuntimeException(key
					+ " should have a 'long' value, or a string value representing a number");
		}
		conf.remove(key);
		logger.trace(key + " set to " + iv);
		return iv;
	}

	Map<String, Object> checkMap(Map<String, Object> conf, String key, Map<String, Object> cur, boolean overwrite)
	{
		Object valMap = conf.get(key);
		if (!useConfigValue(valMap, cur, overwrite, conf, key))
		{
			return cur;
		}

		// Starts empty and is kept when the string is blank, so "" yields an empty map rather than
		// cur.
		Map<String, Object> iv = new HashMap<String, Object>();
		if (valMap instanceof Map)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> asMap = (Map<String, Object>) valMap;
			// The caller's map object itself is returned, and the method does not wrap it.
			iv = asMap;
		}
		else if (valMap instanceof scala.collection.Map<?, ?>)
		{
			@SuppressWarnings("unchecked")
			scala.collection.Map<String, Object> asMap = (scala.collection.Map<String, Object>) valMap;
			// Scala maps are converted with CollectionConverters.asJava.
			iv = CollectionConverters.asJava(asMap);
		}
		else if (valMap instanceof String)
		{
			String s = ((String) valMap).trim();
			if (!s.isEmpty()) {
				JSONObject json = null;
				try
				{
					// Parses the untrimmed text; the trimmed copy is used only for the emptiness
					// test.
					json = new JSONObject((String) valMap);
				}
				catch (JSONException e)
				{
					throw new DravivoRuntimeException(key + " option should have a 'JSONObject' value: " + valMap);
				}
				// JSONConverter$.MODULE$ is the Java-side handle to the Scala object that turns
				// the parsed JSON into a Scala map.
				scala.collection.Map<String, Object> jsonConverted = JSONConverter$.MODULE$.convertToMap(json);
				iv = CollectionConverters.asJava(jsonConverted);
			}
		}
		else
		{
			throw new DravivoRuntimeException(key
					+ " should have a 'JSONObject' value, or a string value representing a JSONObject");
		}
		conf.remove(key);
		logger.trace(key + " set to " + iv);
		return iv;
	}
	
	boolean checkDevelopmentMode(Map<String, Object> conf, String key, boolean cur, boolean overwrite)
	{
		Object valDevelopment = conf.get(key);
		if (!useConfigValue(valDevelopment, cur, overwrite, conf, key))
		{
			return cur;
		}

		boolean val;
		if (valDevelopment instanceof Boolean)
		{
			// A Boolean is taken as is, with no check of the DTAP words.
			val = (boolean) valDevelopment;
		}
		else if (valDevelopment instanceof String)
		{
			String valString = ((String) valDevelopment).trim().toLowerCase();
			// Prefix match of the input against each mode word, tried in this order. "dev" or "t"
			// gives true, while "tr" skips "testing" and reaches "trial", giving false. "a" gives
			// false, and an empty string matches "development" and gives true.
			if ("development".startsWith(valString))
				val = true;
			else if ("testing".startsWith(valString))
				val = true;
			else if ("acceptance".startsWith(valString))
				val = false;
			else if ("acceptation".startsWith(valString))
				val = false;
			else if ("production".startsWith(valString))
				val = false;
			else if ("trial".startsWith(valString))
				val = false;
			else
				throw new DravivoRuntimeException(key + " " + valString + " is not a valid DTAP Mode");
		}
		else
		{
			throw new DravivoRuntimeException(key + " should have a string value representing a DTAP Mode");
		}

		conf.remove(key);
		logger.trace(key + " set to " + val);
		return val;
	}

	RoundingMode checkRoundingMode(Map<String, Object> conf, String key, RoundingMode cur, boolean overwrite)
	{
		Object valRoundingMode = conf.get(key);
		if (!useConfigValue(valRoundingMode, cur, overwrite, conf, key))
		{
			return cur;
		}

		RoundingMode val;
		// A RoundingMode instance is used directly, so any of its modes is allowed here.
		if (valRoundingMode instanceof RoundingMode)
		{
			val = (RoundingMode) valRoundingMode;
		}
		else if (valRoundingMode instanceof String)
		{
			String valString = ((String) valRoundingMode).trim().toLowerCase();
			// Lowercasing makes "HALF_EVEN" match, but the underscore is required; "half even"
			// falls to the default.
			switch (valString)
			{
			case "half_even":
				val = RoundingMode.HALF_EVEN;
				break;
			case "half_up":
				val = RoundingMode.HALF_UP;
				break;
			default:
				// Unknown names only warn and fall back to HALF_UP instead of throwing. The
				// message shows the original untrimmed value.
				logger.warn("RoundingMode '" + valRoundingMode.toString() + "' unknown, defaulting to HALF_UP");
				val = RoundingMode.HALF_UP;
				break;
			}
		}
		else
		{
			// Non-string values that are not a RoundingMode, such as an Integer, throw.
			throw new DravivoRuntimeException(key + " should have a string value representing a RoundingMode");
		}

		conf.remove(key);
		logger.trace(key + " set to " + val);
		return val;
	}
}
