/*
 * Turns raw configuration values from a mutable option map into typed settings, with one check
 * method per target type. Each method looks up the key and asks useConfigValue whether to take it.
 * If so, it converts either an already-typed value or a string, then removes the key. When the
 * option is absent, or a previous value exists and overwrite is false, previous is returned and
 * the key is still removed. An unconvertible value throws DravivoRuntimeException before the
 * removal, so the bad entry stays in the map. Only checkRoundingMode accepts an unknown string, by
 * falling back instead of throwing.
 */
package com.dravivo.basis.conf;

import com.dravivo.logging.ILogNode;
import com.dravivo.model.HashAlgorithmType;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import scala.collection.JavaConverters;

public class ConfigValueChecker {

    /**
     * Receives the trace messages for accepted values and the warning for unknown rounding modes.
     */
    private final ILogNode logger;

    public ConfigValueChecker(final ILogNode logger) {
        this.logger = logger;
    }

    File checkFile(final Map<String, Object> options, final String key, final File previous, final boolean writable, final boolean overwrite) {
        return checkFileOrDirectory(options, key, previous, writable, true, false, overwrite);
    }

    File checkDirectory(final Map<String, Object> options, final String key, final File previous, final boolean writable, final boolean overwrite) {
        return checkFileOrDirectory(options, key, previous, writable, false, true, overwrite);
    }

    /**
     * The regular and directory flags select the type test. (true, false) requires a regular file
     * and (false, true) a directory; the other two combinations skip the type test and leave only
     * the readability and optional writability checks. A String is trimmed before it becomes a
     * path, while a File is used as given.
     */
    File checkFileOrDirectory(final Map<String, Object> options, final String key, final File previous, final boolean writable, final boolean regular, final boolean directory, final boolean overwrite) throws DravivoRuntimeException {
        final Object option = options.get(key);
        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        final File f;
        if (option instanceof String) {
            f = new File(((String) option).trim());
        } else if (option instanceof File) {
            f = (File) option;
        } else {
            throw new DravivoRuntimeException(key + " should have a String or File value");
        }

        if (!directory && regular && !f.isFile()) {
            throw new DravivoRuntimeException(key + " " + f + " is not a regular file");
        }

        if (directory && !regular && !f.isDirectory()) {
            throw new DravivoRuntimeException(key + " " + f + " is not a directory");
        }

        // Readability is checked in every case, so a path that does not exist fails here even when
        // no type test applied.
        if (!f.canRead()) {
            throw new DravivoRuntimeException(key + " " + f + " is not readable by this process");
        }

        if (writable && !f.canWrite()) {
            throw new DravivoRuntimeException(key + " " + f + " is not writable by this process");
        }

        options.remove(key);
        logger.trace(key + " set to " + f);
        return f;
    }

    /**
     * Decides whether the caller should parse the option. A null option, whether the key is
     * missing or mapped to null, is dropped. A non-null previous with overwrite false also drops
     * the option, with a trace message. In both cases the key leaves the map and the caller
     * returns previous.
     */
    boolean useConfigValue(final Object option, final Object previous, final boolean overwrite, final Map<String, Object> options, final String key) {
        if (option == null) {
            options.remove(key);
            return false;
        } else if (previous != null && (!overwrite)) {
            logger.trace(key + " already set, and not overwriting, removing value: " + option);
            options.remove(key);
            return false;
        }
        return true;
    }

    /**
     * Accepts a Boolean, an Integer 1 or 0, or the strings true, false, 1 and 0 in any case with
     * surrounding blanks. For example, " TRUE " gives true, while Integer 2, "yes" or a Long 1
     * throw.
     */
    Boolean checkBoolean(final Map<String, Object> options, final String key, final Boolean previous, final boolean overwrite) {
        final Object option = options.get(key);
        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        final Boolean b;
        if (option instanceof Boolean) {
            b = (Boolean) option;
        } else if (option instanceof Integer) {
            final Integer i = (Integer) option;
            if (i == 1) {
                b = true;
            } else if (i == 0) {
                b = false;
            } else {
                throw new DravivoRuntimeException(key + " should have a string, integer "
                        + "or boolean value, representing true or false, 1 or 0");
            }
        } else if (option instanceof String) {
            final String s = ((String) option).trim().toLowerCase();
            if (s.equals("true") || s.equals("1")) {
                b = true;
            } else if (s.equals("false") || s.equals("0")) {
                b = false;
            } else {
                throw new DravivoRuntimeException(key + " should have a string, integer "
                        + "or boolean value, representing true or false, 1 or 0");
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string, integer "
                    + "or boolean value, representing true or false, 1 or 0");
        }

        options.remove(key);
        logger.trace(key + " set to " + b);
        return b;
    }

    /**
     * An empty or all-blank string is accepted and comes back as an empty string; non-strings
     * throw.
     */
    String checkString(final Map<String, Object> options, final String key, final String previous, final boolean overwrite) {
        final Object option = options.get(key);
        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        if (option instanceof String) {
            final String s = ((String) option).trim();
            options.remove(key);
            logger.trace(key + " set to " + s);
            return s;
        } else {
            throw new DravivoRuntimeException(key + " should have a string value");
        }
    }

    /**
     * Strings are upper-cased before the enum lookup, so matching ignores case. An unknown name
     * turns the IllegalArgumentException into a DravivoRuntimeException. Unlike the other checks,
     * this one logs no trace.
     */
    HashAlgorithmType checkHashAlgorithm(final Map<String, Object> options, final String key, final HashAlgorithmType previous, final boolean overwrite) {
        final Object option = options.get(key);
        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        HashAlgorithmType a;

        if (option instanceof HashAlgorithmType) {
            a = (HashAlgorithmType) option;
        } else if (option instanceof String) {
            final String s = ((String) option).trim().toUpperCase();
            try {
                a = HashAlgorithmType.valueOf(s);
            } catch (IllegalArgumentException ex) {
                throw new DravivoRuntimeException("Hash algorithm " + s + " is not supported: " + ex.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string or HashAlgorithmType enum value");
        }

        options.remove(key);

        return a;
    }

    /**
     * Only an Integer or a numeric string counts. A Long such as 5L throws even though it would
     * fit, and "3000000000" overflows int, so Integer.valueOf throws and the option is rejected.
     */
    Integer checkInteger(final Map<String, Object> options, final String key, final Integer previous, final boolean overwrite) {
        final Object option = options.get(key);

        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        Integer i;
        if (option instanceof Integer) {
            i = ((Integer) option);
        } else if (option instanceof String) {
            final String s = ((String) option).trim();
            try {
                i = Integer.valueOf(s);
            } catch (NumberFormatException ex) {
                throw new DravivoRuntimeException(key + " option should have an integer value: " + ex.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have an integer value, or a string value representing a number");
        }

        options.remove(key);
        logger.trace(key + " set to " + i);
        return i;
    }

    /**
     * An Integer is widened to long, while other Number types such as Short are rejected.
     */
    Long checkLong(final Map<String, Object> options, final String key, final Long previous, final boolean overwrite) {
        final Object option = options.get(key);

        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        Long i;
        if (option instanceof Long) {
            i = ((Long) option);
        } else if (option instanceof Integer) {
            i = ((Integer) option).longValue();
        } else if (option instanceof String) {
            final String s = ((String) option).trim();
            try {
                i = Long.valueOf(s);
            } catch (NumberFormatException ex) {
                throw new DravivoRuntimeException(key + " option should have a 'long' value: " + ex.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a 'long' value, or a string value representing a number");
        }

        options.remove(key);
        logger.trace(key + " set to " + i);
        return i;
    }


    /**
     * The initial empty HashMap is only kept for a blank string. A Java Map is used as is without
     * copying, and a Scala map is wrapped as a Java view, so later changes to the source show
     * through the result.
     */
    Map<String, Object> checkMap(final Map<String, Object> options, final String key, final Map<String, Object> previous, final boolean overwrite) {
        final Object option = options.get(key);

        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        Map<String, Object> map = new HashMap<String, Object>();
        if (option instanceof Map) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> v = (Map<String, Object>) Map.class.cast(option);
            map = v;
        } else if (option instanceof scala.collection.Map) {
            @SuppressWarnings("unchecked")
            final scala.collection.Map<String, Object> v = (scala.collection.Map<String, Object>) scala.collection.Map.class.cast(option);
            map = JavaConverters.mapAsJavaMap(v);
        } else if (option instanceof String) {
            final String s = ((String) option).trim();
            if (s.isEmpty()) {
                // Nothing to do, map stays empty
            } else {
                // The JSON text is parsed from the original option string, and a parse failure
                // reports that raw value.
                JSONObject obj = null;
                try {
                    obj = new JSONObject((String) option);
                } catch (JSONException ex) {
                    throw new DravivoRuntimeException(key + " option should have a 'JSONObject' value: " + option);
                }
                final scala.collection.immutable.Map<String, Object> m = JSONConverter.convertToMap(obj);
                map = JavaConverters.mapAsJavaMap(m);
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a 'JSONObject' value, or a string value representing a JSONObject");
        }

        options.remove(key);
        logger.trace(key + " set to " + map);

        return map;
    }

    /**
     * previous is a primitive boolean, so after boxing it is never null. With overwrite false, any
     * option is therefore discarded and previous returned.
     */
    boolean checkDevelopmentMode(final Map<String, Object> options, final String key, final boolean previous, final boolean overwrite) {
        final Object option = options.get(key);
        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        final boolean developmentMode;
        if (option instanceof Boolean) {
            developmentMode = (Boolean) option;
        } else if (option instanceof String) {
            // Matches the input as a prefix of a DTAP word, checked in order, so abbreviations
            // work. "dev" gives true, "prod" gives false, and "t" matches testing before trial and
            // gives true. Development and testing mean development mode; acceptance, acceptation,
            // production and trial do not. A string that is no such prefix, like "developer",
            // throws.
            final String s = ((String) option).trim().toLowerCase();
            if ("development".startsWith(s)) {
                developmentMode = true;
            } else if ("testing".startsWith(s)) {
                developmentMode = true;
            } else if ("acceptance".startsWith(s)) {
                developmentMode = false;
            } else if ("acceptation".startsWith(s)) {
                developmentMode = false;
            } else if ("production".startsWith(s)) {
                developmentMode = false;
            } else if ("trial".startsWith(s)) {
                developmentMode = false;
            } else {
                throw new DravivoRuntimeException(key + " " + s + " is not a valid DTAP Mode");
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string value representing a DTAP Mode");
        }

        options.remove(key);
        logger.trace(key + " set to " + developmentMode);
        return developmentMode;
    }

    public RoundingMode checkRoundingMode(final Map<String, Object> options, final String key, final RoundingMode previous, final boolean overwrite) {
        RoundingMode mode;

        final Object option = options.get(key);
        if (!useConfigValue(option, previous, overwrite, options, key)) return previous;

        // An enum value is used directly. Strings are lower-cased and matched against half_even
        // and half_up only.
        if (option instanceof RoundingMode) {
            mode = (RoundingMode) option;
        } else if (option instanceof String) {
            final String s = ((String) option).trim().toLowerCase();
            switch (s) {
                case "half_even":
                    mode = RoundingMode.HALF_EVEN;
                    break;
                case "half_up":
                    mode = RoundingMode.HALF_UP;
                    break;
                // Any other name, such as "ceiling", does not throw but becomes HALF_UP with a
                // warning.
                default:
                    mode = RoundingMode.HALF_UP;
                    logger.warn("RoundingMode '" + option.toString() + "' unknown, defaulting to " + mode);
                    break;
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string value representing a RoundingMode");
        }

        options.remove(key);

        logger.trace(key + " set to " + mode);
        return mode;
    }
}
