package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.configuration.debug.PEDebug;
import com.lorridor.core.kpsdk.preferences.KsdkMessages;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkBoardsDescriptor.SdkBoardDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkComponentsDescriptor.SdkComponentDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkToolchainsDescriptor.SdkToolchainDescriptor;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.lang.CollectionsUtils;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The object of this class consists of quite complete set of data to control the SDK: the list of drivers (driver
 * components), the list of devices, the list of supported boards, the list of supported toolchains and others.
 *
 */
public class SdkManifestDescriptor {
    /**
     * Each variable pattern accepts both "$|name|" and "$[name]" and needs the closing delimiter
     * right after the exact name. So "$|device|" never matches inside "$|device_full_name|".
     */
    @NonNull
    private static final Pattern DOLLAR_DEVICE_PATTERN = Pattern.compile("\\$(\\|device\\||\\[device\\])");
    @NonNull
    private static final Pattern DOLLAR_DEVICE_FULL_NAME_PATTERN = Pattern
            .compile("\\$(\\|device_full_name\\||\\[device_full_name\\])");
    @NonNull
    private static final Pattern DOLLAR_COMPILER_PATTERN = Pattern.compile("\\$(\\|compiler\\||\\[compiler\\])");
    @NonNull
    private static final Pattern DOLLAR_CORE_PATTERN = Pattern.compile("\\$(\\|core\\||\\[core\\])");
    @NonNull
    private static final Pattern DOLLAR_PACKAGE_PATTERN = Pattern.compile("\\$(\\|package\\||\\[package\\])");
    /**
     * The reluctant ".*?" stops at the first closing delimiter, so "$|a|b|" matches "$|a|" only.
     * An empty name such as "$||" also matches.
     */
    @NonNull
    private static final Pattern DOLLAR_ANYTHING_PATTERN = Pattern.compile("\\$(\\|.*?\\||\\[.*?\\])");
    @NonNull
    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");
    @NonNull
    private static final Pattern ASTERISK_PATTERN = Pattern.compile("\\*");
    @NonNull
    private static final Pattern QUESTION_MARK_PATTERN = Pattern.compile("\\?");

    @NonNull
    private List<String> compilers = new ArrayList<String>();
    @NonNull
    private SdkComponentsDescriptor sdkComponentsDescriptor = new SdkComponentsDescriptor();
    @NonNull
    private SdkDevicesDescriptor sdkDevicesDescriptor = new SdkDevicesDescriptor();
    @NonNull
    private SdkBoardsDescriptor sdkBoardsDescriptor = new SdkBoardsDescriptor();
    @NonNull
    private SdkToolchainsDescriptor sdkToolchainsDescriptor = new SdkToolchainsDescriptor();
    @Nullable
    private String sdkVersionNumber;
    @Nullable
    private SdkVersion sdkVersion;
    @Nullable
    private String sdkBuildVersionValue;
    @Nullable
    private String sdkRepoId;
    @Nullable
    private String sdkRepoName;
    @Nullable
    private String manifestFormatVersion;
    @Nullable
    private String sdkRootDirectory;

    /**
     * This class represents the version of SDK. The string representation of SDK version has the form of
     * "integer.integer[.integer...][-GA|-RC][integer]" (e.g. "1.0.0-RC1", "1.0-GA1"). All parts before the dash are
     * numbers, divided by a dot character, so there may be any count of them. After the dash optionally goes "GA" or
     * "RC" (in any of these cases: "GA", "ga", "RC", "rc") followed by an optional number.
     *
     * Example of valid strings for constructor "1.0.1-rc12", "1.0", "234.23.45-ga2", "1.000.02-GA123", "1-12"
     *
     * There are variables which contain general SDK versions like SDK_VERSION_{version}, for example SDK_VERSION_1_1_0
     * is equal to "1.1.0". They can be used as regular objects, preferably to compare with other SDK versions using
     * the corresponding functions of this class.
     *
     */
    public static final class SdkVersion implements Comparable<SdkVersion> {
        /**
         * Letters are accepted only all upper case or all lower case, and both groups are
         * optional, so a number without letters also matches.
         */
        @NonNull
        private static final Pattern SECOND_PART_PATTERN = Pattern.compile("(GA|ga|RC|rc|)(\\d*)");     //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.0.0-GA". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_0_0_GA = new SdkVersion("1.0.0-GA");               //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.1.0-GA". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_1_0_GA = new SdkVersion("1.1.0-GA");               //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.2.0-GA". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_2_0_GA = new SdkVersion("1.2.0-GA");               //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.0.0". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_0_0 = new SdkVersion("1.0.0");                     //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.1.0". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_1_0 = new SdkVersion("1.1.0");                     //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.2.0". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_2_0 = new SdkVersion("1.2.0");                     //$NON-NLS-1$
        /**
         * This is the instance of SdkVersion class with string "1.3.0". This field is common version of SDK.
         */
        @NonNull
        public static final SdkVersion SDK_VERSION_1_3_0 = new SdkVersion("1.3.0");                     //$NON-NLS-1$

        /**
         * Holds only non-negative values, because a minus sign splits the string before this part
         * is parsed.
         */
        @NonNull
        private int[] firstPart;
        /**
         * The letters exactly as written, or "" when they are absent or did not match. Comparison
         * and hashing ignore their case.
         */
        @NonNull
        String secondPart;
        /**
         * 0 when no trailing number is given.
         */
        private int thirdPart;

        /**
         * This function makes an object of SdkVersion type from string representation of SDK versions. There are also
         * constants which contain some values of SDK version.
         *
         * @param sdkVersion
         *            string value of SDK version
         */
        public SdkVersion(@NonNull String sdkVersion) {
            // Only the text before the first dash and the segment right after it are used. Further
            // dash segments are ignored, so "1.0-RC2-x" parses like "1.0-RC2".
            String[] splittedVersion = sdkVersion.split("-");                   //$NON-NLS-1$
            String[] firstPartAsStrings = splittedVersion[0].split("\\.");      //$NON-NLS-1$
            firstPart = new int[firstPartAsStrings.length];
            for (int i = 0; i < firstPartAsStrings.length; i++) {
                try {
                    String firstPartString = firstPartAsStrings[i];
                    // An empty component, as in "1..2" or "-GA", counts as 0, so "1..2" parses as
                    // [1, 0, 2]. A trailing dot adds no component, because String.split drops
                    // trailing empty strings, so "1.0." is [1, 0].
                    if (firstPartString.isEmpty()) {
                        firstPartString = "0";                                  //$NON-NLS-1$
                    }
                    firstPart[i] = Integer.parseInt(firstPartString);
                } catch (NumberFormatException e) {
                    // A non-numeric component is only reported through the debug log. Construction
                    // goes on, and that slot keeps the array default 0, so "1.x.3" compares like
                    // "1.0.3".
                    String message = MessageFormat.format(KsdkMessages.SdkVersion_WrongFormat, sdkVersion);
                    PEDebug.printStackTraceForDebug(new IllegalArgumentException(message));
                }
            }
            if (splittedVersion.length > 1) {   // If 2-nd part of string division exists then it is (GA|RC) digit#
                // The whole segment after the dash must match. If it does not, for example "Ga1"
                // or "beta", the letters are empty and the trailing number stays 0. A bare number
                // such as "12" does match, with empty letters, which is how "1-12" gets the
                // trailing number 12.
                Matcher matcher = SECOND_PART_PATTERN.matcher(splittedVersion[1]);
                if (matcher.matches()) {
                    secondPart = UtilsText.safeString(matcher.group(1));
                    String thirdPartString = matcher.group(2);
                    if (thirdPartString.isEmpty()) {
                        thirdPartString = "0";                                  //$NON-NLS-1$
                    }
                    // Only digits reach this point, so the trailing number is never negative. A
                    // digit run beyond int range makes parseInt throw NumberFormatException out of
                    // the constructor.
                    thirdPart = Integer.parseInt(thirdPartString);
                } else {
                    secondPart = "";
                }
            } else {
                secondPart = "";
            }
        }

        /**
         * Parse string representation of SDK version. If you try compare this version with String object directly then
         * use functions with {@code String} parameter instead. They are easier and more comfortable for use. This
         * method is just synonym of constructor.
         *
         * @param sdkVersion
         * @return
         */
        public static SdkVersion parseSdkVersion(@NonNull String sdkVersion) {
            return new SdkVersion(sdkVersion);
        }

        /**
         * Versions are ordered by the numeric components, then by the letter rank, then by the
         * trailing number. A null other ranks lower, so the result is 1. For example, "1.0-GA1"
         * equals "1.0.0-ga1", and "1.0.0-RC3" < "1.0.0-GA" < "1.0.0-GA1". Trailing numbers are
         * never negative, so their difference cannot overflow and never equals Integer.MIN_VALUE,
         * which keeps the negation in compare(SdkVersion, String) exact.
         */
        @Override
        public int compareTo(@Nullable SdkVersion other) {
            if (other == null) {
                return 1;
            }
            for (int i = 0; i < Math.min(firstPart.length, other.firstPart.length); i++) {
                if (firstPart[i] > other.firstPart[i]) {
                    return 1;
                }
                if (firstPart[i] < other.firstPart[i]) {
                    return -1;
                }
            }
            if (firstPart.length > other.firstPart.length) {
                for (int i = other.firstPart.length; i < firstPart.length; i++) {
                    if (firstPart[i] > 0) {
                        return 1;
                    }
                }
            } else if (firstPart.length < other.firstPart.length) {
                for (int i = firstPart.length; i < other.firstPart.length; i++) {
                    if (other.firstPart[i] > 0) {
                        return -1;
                    }
                }
            }
            // If the numeric parts are equal, compare the letter parts: GA is greater than RC, RC is greater than none
            if (getSecondPartOrderNumber() > other.getSecondPartOrderNumber()) {
                return 1;
            } else if (getSecondPartOrderNumber() < other.getSecondPartOrderNumber()) {
                return -1;
            }
            // If 1-st and 2-nd parts are the same then compare the last parts as numbers
            return thirdPart - other.thirdPart;
        }

        /**
         * Get the order number of second part of SDK version. For "GA" (case-insensitive) it is 2, for "RC" it is 1 and
         * for any other value it is 0.
         *
         * @return
         */
        private int getSecondPartOrderNumber() {
            String secondPartLowerCase = secondPart.toLowerCase();
            if ("ga".equals(secondPartLowerCase)) { //$NON-NLS-1$
                return 2;
            } else if ("rc".equals(secondPartLowerCase)) { //$NON-NLS-1$
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int hashCode() {
            // Worked value: "1.0.2" and "1.2" both reach 994 before the suffix (1, then 31*1+1 =
            // 32, then 31*32+2 = 994). Such collisions are allowed. What matters is that versions
            // equal under compareTo, like "1.2" and "1.2.0", always share a hash.
            final int prime = 31;
            int result = 1;
            for (int firstPartValue : firstPart) {
                // zero values don't change hash code value, so trailing zeros are ignored as in compareTo()
                if (firstPartValue != 0) {
                    result = prime * result + firstPartValue;
                }
            }

            // Assume, hash codes for strings "1.0.0-GA2" and "1.0.0-ga2" have to be equal (according to equals()
            // method, that considers second parts equal ignoring case)
            result = prime * result + ((secondPart == null) ? 0 : secondPart.toLowerCase().hashCode());
            result = prime * result + thirdPart;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof SdkVersion)) {
                return false;
            }
            // Equality follows compareTo, so it ignores trailing zero components and the letter
            // case of GA/RC. hashCode must keep skipping zeros and lowercasing to stay consistent
            // with this.
            if (compareTo((SdkVersion) obj) == 0) {
                return true;
            }
            return false;
        }

        /**
         * Compare two versions. A {@code null} version is lower than any other version.
         *
         * @param version1
         *            be the first compared element
         * @param version2
         *            be the second compared element
         * @return a positive number if {@code version1} > {@code version2}, a negative number if {@code version1} <
         *         {@code version2}, or 0 if equal
         */
        public static int compare(@Nullable SdkVersion version1, @Nullable SdkVersion version2) {
            // Two nulls compare equal, and null ranks below any version.
            if (version1 == null) {
                if (version2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (version2 == null) {
                return 1;
            } else {
                return version1.compareTo(version2);
            }
        }

        /**
         * Compare two versions. This function is used for comparison of two versions independently. It is suitable in
         * case you don't want create the new object for one of versions. You have to comply the following form of
         * string: "integer.integer[.integer...][-GA|-RC][integer]" (for example "1.0.0-RC1", "1.0-GA1")
         *
         * @param version1
         *            be the first compared element
         * @param version2
         *            be the second compared element
         * @return a positive number if {@code version1} > {@code version2}, a negative number if {@code version1} <
         *         {@code version2}, or 0 if equal
         */
        public static int compare(@Nullable String version1, @Nullable SdkVersion version2) {
            // A null string ranks lowest. A non-null string is parsed anew on every call.
            if (version1 == null) {
                return compare((SdkVersion) null, version2);
            }
            return new SdkVersion(version1).compareTo(version2);
        }

        /**
         * Compare two versions. This function is used for comparison of two versions independently. It is suitable in
         * case you don't want create the new object for one of versions. You have to comply the following form of
         * string: "integer.integer[.integer...][-GA|-RC][integer]" (for example "1.0.0-RC1", "1.0-GA1")
         *
         * @param version1
         *            be the first compared element
         * @param version2
         *            be the second compared element
         * @return a positive number if {@code version1} > {@code version2}, a negative number if {@code version1} <
         *         {@code version2}, or 0 if equal
         */
        public static int compare(@Nullable SdkVersion version1, @Nullable String version2) {
            // Arguments are swapped and the result negated. compareTo never returns
            // Integer.MIN_VALUE, so the negation is exact.
            return -compare(version2, version1);
        }

        /**
         * Compare two versions as strings. This function is used for comparison of two version strings independently.
         * It is suitable in case you don't want create the new object for one of versions. You have to comply the
         * following form of string: "integer.integer[.integer...][-GA|-RC][integer]" (for example "1.0.0-RC1",
         * "1.0-GA1")
         *
         * @param version1
         *            be the first compared element
         * @param version2
         *            be the second compared element
         * @return a positive number if {@code version1} > {@code version2}, a negative number if {@code version1} <
         *         {@code version2}, or 0 if equal
         */
        public static int compare(@Nullable String version1, @Nullable String version2) {
            // A null second version stays null and ranks lowest.
            SdkVersion sdkVersion2 = null;
            if (version2 != null) {
                sdkVersion2 = new SdkVersion(version2);
            }
            return compare(version1, sdkVersion2);
        }
    }

    /**
     * Package-private: instances come from Builder, which fills every field through the
     * package-private setters.
     */
    SdkManifestDescriptor() {
    }

    /**
     * This function creates and returns the regular expression string from the file mask string with specific variables
     * in the form (e.g. "$|variable_name|" or "$[variable_name]"). The variable values are taken from {@code device}
     * (name, full name and core), {@code compiler} and {@code packageName}.
     *
     * @see #regexFromFileMask(String, String, String, String, String, String)
     *
     * @param fileMask
     *            string containing the file mask with variables.
     * @param device
     *            the device descriptor.
     * @param compiler
     *            the substring to replace to '$|compiler|' or '$[compiler]' expressions.
     * @param packageName
     *            the substring to replace to '$|package|' or '$[package]' expressions.
     * @return the file mask string with all metadata symbols resolved.
     */
    @NonNull
    public static String regexFromFileMask(@NonNull String fileMask, @NonNull SdkDeviceDescriptor device,
            @NonNull String compiler, @Nullable String packageName) {
        return regexFromFileMask(fileMask, device.getName(), device.getFullName(), device.getCore(), compiler,
                packageName);
    }

    /**
     * This function creates and returns the regular expression string from the file mask string with specific variables
     * in the form (e.g. "$|variable_name|" or "$[variable_name]"). First this function resolves variables:
     * <li>'$|device|' or '$[device]' to the {@code device} substring.
     * <li>'$|device_full_name|' or '$[device_full_name]' to the {@code fullDeviceName} substring.
     * <li>'$|core|' or '$[core]' to the {@code core} substring.
     * <li>'$|compiler|' or '$[compiler]' to the {@code compiler} substring.
     * <li>'$|package|' or '$[package]' to the {@code packageName} substring.
     * <br>
     * Then it converts each:
     * <li>'.' to the '\.' string.
     * <li>'*' to the '.*' string.
     * <li>'?' to the '.' string.
     *
     * If the value by any key is null, then equally named variable will not be replaced.
     *
     * Example:<br>
     * For {@code fileMask} = $|device|_a_$[compiler].* and {@code device} = _abc_ and {@code compiler} = _xyz_ the
     * result string will be "_abc__a__xyz_\..*".
     *
     * @param fileMask
     *            string containing the file mask with variables.
     * @param device
     *            the substring to replace to '$|device|' or '$[device]' expressions.
     * @param fullDeviceName
     *            the substring to replace to '$|device_full_name|' or '$[device_full_name]' expressions.
     * @param core
     *            the substring to replace to '$|core|' or '$[core]' expressions.
     * @param compiler
     *            the substring to replace to '$|compiler|' or '$[compiler]' expressions.
     * @param packageName
     *            the substring to replace to '$|package|' or '$[package]' expressions.
     * @return the file mask string with all metadata symbols resolved.
     */
    @NonNull
    public static String regexFromFileMask(@NonNull String fileMask, @Nullable String device,
            @Nullable String fullDeviceName, @Nullable String core, @Nullable String compiler,
            @Nullable String packageName) {
        // Variables are resolved before the wildcards are translated, so dots, asterisks and
        // question marks inside the substituted values are translated as well. For example, a
        // device value "a.b" ends up as "a\.b".
        String localFileMask = resolveVariables(fileMask, device, fullDeviceName, core, compiler, packageName);

        // Dots are escaped first because the '*' and '?' steps below insert dots of their own, and
        // those must stay wildcards. The backslash is doubled because replaceAll reads a backslash
        // in the replacement as an escape, so each '.' becomes "\.".
        localFileMask = DOT_PATTERN.matcher(localFileMask).replaceAll("\\\\."); //$NON-NLS-1$
        localFileMask = ASTERISK_PATTERN.matcher(localFileMask).replaceAll(".*"); //$NON-NLS-1$
        // Only '.', '*' and '?' are translated. Any other regex metacharacter in the mask or in a
        // substituted value keeps its regex meaning. For example, "*_startup.?" becomes
        // ".*_startup\..", which needs exactly one character after the dot.
        localFileMask = QUESTION_MARK_PATTERN.matcher(localFileMask).replaceAll(".");   //$NON-NLS-1$

        return UtilsText.safeString(localFileMask);
    }

    /**
     * This function finds the variables in format like: '$|variable_name|' or '$[variable_name]'.
     *
     * @param input
     *            the string with probably contains not resolved variables.
     * @return {@code true} if the {@code input} string contains some not resolved variable in format like
     *         '$|variable_name|' or '$[variable_name]' be {@code false} otherwise.
     */
    public static boolean containsUnresolvedVariable(@NonNull String input) {
        // find() looks anywhere in the input, and any name counts, including names that none of
        // the resolve methods know.
        return DOLLAR_ANYTHING_PATTERN.matcher(input).find();
    }

    /**
     * This function finds all the variables matching the pattern like: '$|variable_name|' or '$[variable_name]' and
     * substitute its by {@code replacement}.
     *
     * @param input
     *            the input string in which variables be replaced.
     * @param replacement
     *            the string on which all variables be replaced.
     * @return a string with replaced variables.
     */
    @NonNull
    public static String replaceAllVariablesWith(@NonNull String input, @NonNull String replacement) {
        // Every variable of either form is replaced, whatever its name.
        return resolveVariable(DOLLAR_ANYTHING_PATTERN, replacement, input);
    }

    /**
     * Applies the {@link #resolveVariables} method to all collection elements.
     *
     * @param inputs
     *            the collection of the input strings.
     * @param device
     *            the device descriptor.
     * @param compiler
     *            the compiler id.
     * @param packageName
     *            the device package name.
     *
     * @return new collection with resolved elements; {@code null} elements are kept as {@code null}.
     */
    @NonNull
    public static Collection<String> resolveVariables(@NonNull Collection<String> inputs,
            @NonNull SdkDeviceDescriptor device, @NonNull String compiler, @Nullable String packageName) {
        List<String> result = new ArrayList<String>();
        // Null entries are kept in place, so result index i always corresponds to input index i.
        for (String input : inputs) {
            if (input != null) {
                result.add(resolveVariables(input, device, compiler, packageName));
            } else {
                result.add(null);
            }
        }
        return result;
    }

    /**
     * The function replaces variables in {@code input} to the specific values from {@code device}, {@code compiler} or
     * {@code packageName} and returns the result string.
     *
     * @param input
     *            the input string in which need to make replacements.
     * @param device
     *            the device descriptor.
     * @param compiler
     *            the compiler id.
     * @param packageName
     *            the device package name.
     *
     * @return a string with resolved variables in format like: '$|variable_name|' or '$[variable_name]'
     */
    @NonNull
    public static String resolveVariables(@NonNull String input, @NonNull SdkDeviceDescriptor device,
            @NonNull String compiler, @Nullable String packageName) {
        return resolveVariables(input, device.getName(), device.getFullName(), device.getCore(), compiler, packageName);
    }

    /**
     * The function replaces variables in {@code input} to the specific values from {@code device}, {@code compiler}
     * {@code core} or {@code packageName} and returns the result string.
     *
     * @param input
     *            the input string in which need to make replacements.
     * @param device
     *            the value to replace the 'device' lexeme ({@code "$|device|"} or {@code "$[device]"}).
     * @param fullDeviceName
     *            the value to replace the 'device_full_name' lexeme ({@code "$|device_full_name|"} or
     *            {@code "$[device_full_name]"}).
     * @param core
     *            the value to replace the 'core' lexeme ({@code "$|core|"} or {@code "$[core]"}).
     * @param compiler
     *            the value to replace the 'compiler' lexeme ({@code "$|compiler|"} or {@code "$[compiler]"}).
     * @param packageName
     *            the value to replace the 'package' lexeme ({@code "$|package|"} or {@code "$[package]"}).
     *
     * @return a string with resolved variables in format like: '$|variable_name|' or '$[variable_name]'
     */
    @NonNull
    public static String resolveVariables(@NonNull String input, @Nullable String device,
            @Nullable String fullDeviceName, @Nullable String core, @Nullable String compiler,
            @Nullable String packageName) {
        // Steps run in the order device, full device name, compiler, core, package, each on the
        // result of the one before. Text put in by one step is therefore scanned by the later
        // steps, so a device value that contains "$|compiler|" gets the compiler value too. A
        // variable whose value is null stays in the output as written, which lets
        // containsUnresolvedVariable detect it afterwards.
        String output = input;

        if (device != null) {
            output = resolveVariable(DOLLAR_DEVICE_PATTERN, device, output);
        }

        if (fullDeviceName != null) {
            output = resolveVariable(DOLLAR_DEVICE_FULL_NAME_PATTERN, fullDeviceName, output);
        }

        if (compiler != null) {
            output = resolveVariable(DOLLAR_COMPILER_PATTERN, compiler, output);
        }

        if (core != null) {
            output = resolveVariable(DOLLAR_CORE_PATTERN, core, output);
        }

        if (packageName != null) {
            output = resolveVariable(DOLLAR_PACKAGE_PATTERN, packageName, output);
        }

        return output;
    }

    /**
     * The function replaces variables for the specific variable value.
     *
     * @param pattern
     *            it is a variable pattern to match inputs.
     * @param variableValue
     *            it is a value for replace all matches.
     * @param input
     *            it is a string in which need to replace the {@code pattern} matches to {@code variableValue}.
     *
     * @return a string with replaced matches of the {@code pattern} to the {@code variableValue} string.
     */
    @NonNull
    private static String resolveVariable(@NonNull Pattern pattern, @NonNull String variableValue,
            @NonNull String input) {
        // The value is used as a Matcher.replaceAll replacement string, so '$' and '\' in it are
        // read as group references and escapes rather than copied as is. A '$' that does not start
        // a valid group reference throws IllegalArgumentException.
        return UtilsText.safeString(pattern.matcher(input).replaceAll(variableValue));
    }

    /**
     * Get the component descriptor of current SDK config file.
     *
     * @return {@link SdkComponentsDescriptor} be the component descriptor.
     */
    @NonNull
    public SdkComponentsDescriptor getSdkComponentsDescriptor() {
        return sdkComponentsDescriptor;
    }

    /**
     * Set the component descriptor of current SDK config file.
     *
     * @param sdkComponentsDescriptor
     */
    void setSdkComponentsDescriptor(@NonNull SdkComponentsDescriptor sdkComponentsDescriptor) {
        this.sdkComponentsDescriptor = sdkComponentsDescriptor;
    }

    /**
     * Get the device descriptor of current SDK config file.
     *
     * @return {@link SdkDevicesDescriptor} be the device descriptor.
     */
    @NonNull
    public SdkDevicesDescriptor getSdkDevicesDescriptor() {
        return sdkDevicesDescriptor;
    }

    /**
     * Set the device descriptor of current SDK config file.
     *
     * @param sdkDevicesDescriptor
     */
    void setSdkDevicesDescriptor(@NonNull SdkDevicesDescriptor sdkDevicesDescriptor) {
        this.sdkDevicesDescriptor = sdkDevicesDescriptor;
    }

    /**
     * Get the board descriptor of current SDK config file.
     *
     * @return {@link SdkBoardsDescriptor} be the board descriptor.
     */
    @NonNull
    public SdkBoardsDescriptor getSdkBoardsDescriptor() {
        return sdkBoardsDescriptor;
    }

    @NonNull
    public SdkToolchainsDescriptor getSdkToolchainsDescriptor() {
        return sdkToolchainsDescriptor;
    }

    /**
     * Set the board descriptor of current SDK config file.
     *
     * @param sdkBoardsDescriptor
     */
    void setSdkBoardsDescriptor(@NonNull SdkBoardsDescriptor sdkBoardsDescriptor) {
        this.sdkBoardsDescriptor = sdkBoardsDescriptor;
    }

    void setSdkToolchainsDescriptor(@NonNull SdkToolchainsDescriptor sdkToolchainsDescriptor) {
        this.sdkToolchainsDescriptor = sdkToolchainsDescriptor;
    }

    /**
     * Get the SDK version as {@link SdkVersion}. Use this method in case where the code relies on common version of SDK
     * for example uses <=, >=, >, < etc or another methods from Comparable class. This method is convenient in cases
     * where version should to be compared with constants of {@link SdkVersion} class like: SDK_VERSION_1_1_0_GA or
     * SDK_VERSION_1_1_0.
     *
     * @return the {@link SdkVersion} be SDK version or null if it doesn't exist
     */
    @Nullable
    public SdkVersion getSdkVersion() {
        return sdkVersion;
    }

    /**
     * This function returns the SDK version in {@code String} form or {@code null} if SDK version isn't specified.
     * Generally version of SDK is the form of "integer.integer[.integer...][-GA|-RC][integer]" (e.g. "1.0.0-RC1",
     * "1.0-GA1"). Use this function in case where you are sure about this format and you don't want convert it to
     * {@link SdkVersion} object.
     *
     * @return the SDK version.
     */
    @Nullable
    public String getSdkVersionNumber() {
        return sdkVersionNumber;
    }

    /**
     * Set the SDK version of current SDK. Pay attention that version of SDK have to follow the common requirements:
     * "integer.integer[.integer...][-GA|-RC][integer]" (e.g. "1.0.0-RC1", "1.0-GA1") otherwise the version may not be
     * parsed correctly. This method also converts its parameter to the {@link SdkVersion} object for convenient
     * version comparing.
     *
     * @param sdkVersionNumber
     */
    void setSdkVersionNumber(@Nullable String sdkVersionNumber) {
        // Keeps the string and the parsed form in step; this is the only place sdkVersion is
        // written. Null clears both.
        this.sdkVersionNumber = sdkVersionNumber;
        if (sdkVersionNumber == null) {
            sdkVersion = null;
        } else {
            sdkVersion = new SdkVersion(sdkVersionNumber);
        }
    }

    void setSdkRootDirectory(@Nullable String sdkRootDirectory) {
        this.sdkRootDirectory = sdkRootDirectory;
    }

    @Nullable
    public String getSdkRootDirectory() {
        return sdkRootDirectory;
    }

    /**
     * Get the SDK build version.
     *
     * @return the SDK build version
     */
    @Nullable
    public String getSdkBuildVersionValue() {
        return sdkBuildVersionValue;
    }

    @Nullable
    public String getSdkRepositoryId() {
        return sdkRepoId;
    }

    @Nullable
    public String getSdkRepositoryName() {
        return sdkRepoName;
    }

    /**
     * Set the SDK build version value.
     *
     * @param sdkBuildVersionValue
     *            be the SDK build version value.
     */
    void setSdkBuildVersionValue(@Nullable String sdkBuildVersionValue) {
        this.sdkBuildVersionValue = sdkBuildVersionValue;
    }

    void setSdkRepoId(@Nullable String sdkRepoId) {
        this.sdkRepoId = sdkRepoId;
    }

    void setSdkRepoName(@Nullable String sdkRepoName) {
        this.sdkRepoName = sdkRepoName;
    }

    /**
     * Get the version of format of current SDK config file.
     *
     * @return {@link String} be the version of format of current SDK config file or null if it doesn't exist.
     */
    @Nullable
    public String getManifestFormatVersion() {
        return manifestFormatVersion;
    }

    /**
     * Set the version of format of current SDK config file.
     *
     * @param manifestFormatVersion
     *            be {@link String} version of format of current SDK config file.
     */
    void setManifestFormatVersion(@Nullable String manifestFormatVersion) {
        this.manifestFormatVersion = manifestFormatVersion;
    }

    /**
     * Get the list of all compilers which used by SDK.
     *
     * @return unmodifiable {@link List} of compilers used by SDK.
     */
    @NonNull
    public List<String> getCompilers() {
        return CollectionsUtils.unmodifiableList(compilers);
    }

    /**
     * Set the list of all compilers which used by SDK.
     *
     * @param compilers
     *            be {@link List} of compilers used by SDK.
     */
    void setCompilers(@NonNull List<String> compilers) {
        this.compilers = compilers;
    }

    /**
     * Get device descriptor by package name of the device.
     *
     * @return {@link SdkDeviceDescriptor} be the device descriptor or null if it doesn't exist
     */
    @Nullable
    public SdkDeviceDescriptor getDeviceByPackageName(@NonNull String packageName) {
        return sdkDevicesDescriptor.getSdkDeviceDescriptorByPackageName(packageName);
    }

    /**
     * Get device descriptor by full name of the device.
     *
     * @return {@link SdkDeviceDescriptor} be the device descriptor or null if it doesn't exist
     */
    @Nullable
    public SdkDeviceDescriptor getDeviceByFullName(@NonNull String fullName) {
        return sdkDevicesDescriptor.getSdkDeviceDescriptor(fullName);
    }

    /**
     * This function makes and returns the list of linker file paths, configured for given device and selected compiler.
     * The function also resolves all the variables in paths.
     *
     * @param device
     *            is the device, for which you need to determine the linker paths.
     * @param compiler
     *            is the compiler identifier.
     *
     * @return List of all linker paths, which are acceptable for the {@code device} and {@code compiler}.
     *         Return null if the SDK has no linker component.
     */
    @Nullable
    public Collection<String> getLinkerPaths(@NonNull SdkDeviceDescriptor device, @NonNull String compiler,
            @Nullable String variant, @Nullable String packageName) {
        SdkComponentDescriptor linkerDescriptor = sdkComponentsDescriptor.getSdkLinkerComponentDescriptor();
        if (null != linkerDescriptor) {
            Collection<SdkComponentSource> sdkComponentSources = linkerDescriptor.getSources(device, compiler, variant,
                    null);
            List<String> paths = new ArrayList<String>();
            for (SdkComponentSource sdkComponentSource : sdkComponentSources) {
                paths.add(sdkComponentSource.getPath());
            }
            return resolveVariables(paths, device, compiler, packageName);
        } else {
            return null;
        }
    }

    @NonNull
    public ManifestHelper getManifestHelper(@NonNull String cpu, @NonNull String compiler) {
        return new ManifestHelper(cpu, compiler, this);
    }

    @NonNull
    public ManifestHelper getManifestHelper(@NonNull SdkDeviceDescriptor device, @NonNull String compiler,
            @Nullable String packageName) {
        ManifestHelper helper = new ManifestHelper(device, compiler, this);

        // This check runs after the helper is constructed, so a missing SDK root is reported
        // before an unknown package. A null packageName skips the check and leaves the helper
        // without a package, so "$|package|" stays unresolved.
        if (null != packageName && !device.getPackageNames().contains(packageName)) {
            throw new IllegalArgumentException("Selected device '" + device.getFullName()
                    + "' does not contain selected package '" + packageName + "'");
        }

        helper.setPackageName(packageName);

        return helper;
    }

    /**
     * The function filters {@code paths} by the {@code variants} and the chosen one. Paths with an empty variant are
     * always kept. It creates new list and returns it.
     *
     * @param paths
     *            is the list of paths to be filtered.
     * @param variants
     *            is the list of variants which need to filter paths.
     * @param variantToFilter
     *            is the variant for which paths are filtered.
     * @return the new path list filtered by {@code variantToFilter}.
     */
    @NonNull
    static List<String> filterPathsForVariant(@NonNull List<String> paths, @NonNull List<String> variants,
            @NonNull String variantToFilter) {
        // paths and variants are parallel lists: variants.get(i) is the variant of paths.get(i).
        if (paths.size() != variants.size()) {
            throw new IllegalArgumentException("Size of the paths must be equal to the size of the variants"); //$NON-NLS-1$
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < paths.size(); i++) {
            String variant = variants.get(i);
            // Paths whose variant is empty are kept for every filter. For example, paths [a, b, c]
            // with variants ["x", "", "y"] and filter "x" give [a, b].
            if (variantToFilter.equals(variant) || UtilsText.isEmpty(variant)) {
                result.add(paths.get(i));
            }
        }
        return result;
    }

    /**
     * A manifest without a version throws IllegalStateException here, unlike the static compare
     * methods, which rank null lowest. Every isSdkVersion* method inherits this, so callers must
     * check getSdkVersion() for null first.
     */
    private int compareSdkVersionTo(@NonNull String version) {
        SdkVersion sdkVersionLoc = this.sdkVersion;
        if (sdkVersionLoc == null) {
            throw new IllegalStateException("Manifest SDK version is null"); //$NON-NLS-1$
        }
        return sdkVersionLoc.compareTo(new SdkVersion(version));
    }

    private int compareSdkVersionTo(@NonNull SdkVersion version) {
        SdkVersion sdkVersionLoc = this.sdkVersion;
        if (sdkVersionLoc == null) {
            throw new IllegalStateException("Manifest SDK version is null"); //$NON-NLS-1$
        }
        return sdkVersionLoc.compareTo(version);
    }

    public boolean isSdkVersionLowerOrEqual(@NonNull SdkVersion version) {
        if (compareSdkVersionTo(version) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionLower(@NonNull SdkVersion version) {
        if (compareSdkVersionTo(version) < 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionEqualTo(@NonNull SdkVersion version) {
        if (compareSdkVersionTo(version) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionGreater(@NonNull SdkVersion version) {
        if (compareSdkVersionTo(version) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionGreaterOrEqual(@NonNull SdkVersion version) {
        if (compareSdkVersionTo(version) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionLowerOrEqual(@NonNull String version) {
        if (compareSdkVersionTo(version) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionLower(@NonNull String version) {
        if (compareSdkVersionTo(version) < 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionEqualTo(@NonNull String version) {
        if (compareSdkVersionTo(version) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionGreater(@NonNull String version) {
        if (compareSdkVersionTo(version) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdkVersionGreaterOrEqual(@NonNull String version) {
        if (compareSdkVersionTo(version) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static class Builder {
        @NonNull
        private Set<String> compilers = new HashSet<String>();
        @NonNull
        private SdkComponentsDescriptor sdkComponentsDescriptor = new SdkComponentsDescriptor();
        @NonNull
        private SdkDevicesDescriptor sdkDevicesDescriptor = new SdkDevicesDescriptor();
        @NonNull
        private SdkBoardsDescriptor sdkBoardsDescriptor = new SdkBoardsDescriptor();
        @NonNull
        private SdkToolchainsDescriptor sdkToolchainsDescriptor = new SdkToolchainsDescriptor();
        @Nullable
        private String sdkVersionNumber;
        @Nullable
        private String sdkBuildVersionValue;
        @Nullable
        private String sdkRepoId;
        @Nullable
        private String sdkRepoName;
        @Nullable
        private String manifestFormatVersion;
        @Nullable
        private String sdkRootDirectory;

        @NonNull
        public Builder addCompilers(@NonNull List<String> compilersToAdd) {
            compilers.addAll(compilersToAdd);
            return this;
        }

        @NonNull
        public Builder setCompilers(@NonNull List<String> compilers) {
            // Replaces every compiler added before, including those from addCompilers.
            this.compilers.clear();
            this.compilers.addAll(compilers);
            return this;
        }

        @NonNull
        public Builder setSdkBuildVersionValue(@Nullable String sdkBuildVersionValue) {
            this.sdkBuildVersionValue = sdkBuildVersionValue;
            return this;
        }

        @NonNull
        public Builder setSdkRepoId(@Nullable String sdkRepoId) {
            this.sdkRepoId = sdkRepoId;
            return this;
        }

        @NonNull
        public Builder setSdkRepoName(@Nullable String sdkRepoName) {
            this.sdkRepoName = sdkRepoName;
            return this;
        }

        @NonNull
        public Builder setSdkRootDirectory(@Nullable String sdkRootDirectory) {
            this.sdkRootDirectory = sdkRootDirectory;
            return this;
        }

        @NonNull
        public Builder setSdkComponentsDescriptor(@NonNull SdkComponentsDescriptor sdkComponentsDescriptor) {
            this.sdkComponentsDescriptor = sdkComponentsDescriptor;
            return this;
        }

        @NonNull
        public Builder setSdkDevicesDescriptor(@NonNull SdkDevicesDescriptor sdkDevicesDescriptor) {
            this.sdkDevicesDescriptor = sdkDevicesDescriptor;
            return this;
        }

        @NonNull
        public Builder setSdkBoardsDescriptor(@NonNull SdkBoardsDescriptor sdkBoardsDescriptor) {
            this.sdkBoardsDescriptor = sdkBoardsDescriptor;
            return this;
        }

        @NonNull
        public Builder setSdkToolchainsDescriptor(@NonNull SdkToolchainsDescriptor sdkToolchainsDescriptor) {
            this.sdkToolchainsDescriptor = sdkToolchainsDescriptor;
            return this;
        }

        @NonNull
        public Builder setSdkVersionNumber(@Nullable String sdkVersionNumber) {
            this.sdkVersionNumber = sdkVersionNumber;
            return this;
        }

        @NonNull
        public Builder setManifestFormatVersion(@Nullable String manifestFormatVersion) {
            this.manifestFormatVersion = manifestFormatVersion;
            return this;
        }

        @NonNull
        public SdkManifestDescriptor build() {
            // Board processors are resolved against whatever devices descriptor is set on this
            // builder at this moment, so set the devices before calling build. All descriptors are
            // handed to the manifest as the same objects; only the compiler set is copied into a
            // new list.
            sdkBoardsDescriptor.resolveBoardProcessors(sdkDevicesDescriptor);

            SdkManifestDescriptor sdkManifestDescriptor = new SdkManifestDescriptor();
            sdkManifestDescriptor.setCompilers(new ArrayList<String>(compilers));
            sdkManifestDescriptor.setSdkBuildVersionValue(sdkBuildVersionValue);
            sdkManifestDescriptor.setSdkComponentsDescriptor(sdkComponentsDescriptor);
            sdkManifestDescriptor.setSdkDevicesDescriptor(sdkDevicesDescriptor);
            sdkManifestDescriptor.setSdkBoardsDescriptor(sdkBoardsDescriptor);
            sdkManifestDescriptor.setSdkToolchainsDescriptor(sdkToolchainsDescriptor);
            sdkManifestDescriptor.setSdkVersionNumber(sdkVersionNumber);
            sdkManifestDescriptor.setManifestFormatVersion(manifestFormatVersion);
            sdkManifestDescriptor.setSdkRootDirectory(sdkRootDirectory);
            sdkManifestDescriptor.setSdkRepoId(sdkRepoId);
            sdkManifestDescriptor.setSdkRepoName(sdkRepoName);
            return sdkManifestDescriptor;
        }
    }

    /**
     * Binds a manifest to one device, one compiler and an optional package. It resolves variables
     * with those values and lists files under the SDK root.
     */
    public static class ManifestHelper {
        @NonNull
        private SdkDeviceDescriptor device;

        @NonNull
        private String compiler;

        @Nullable
        private String packageName;

        @NonNull
        private String sdkRoot;

        @NonNull
        private SdkManifestDescriptor manifest;

        /**
         * cpu is looked up as a package name and also becomes the helper's package name. Throws
         * IllegalArgumentException when no device has that package or the manifest has no root
         * directory.
         */
        ManifestHelper(@NonNull String cpu, @NonNull String compiler, @NonNull SdkManifestDescriptor manifest) {
            this.compiler = compiler;

            SdkDeviceDescriptor deviceLoc = manifest.getDeviceByPackageName(cpu);
            if (deviceLoc == null) {
                throw new IllegalArgumentException("Device not found: " + cpu + " in SDK manifest located in "
                        + UtilsText.safeString(manifest.getSdkRootDirectory()));
            }
            this.device = deviceLoc;

            String root = manifest.getSdkRootDirectory();

            if (root == null) {
                throw new IllegalArgumentException("Unexpected failure: SDK root directory not detected");
            }

            this.sdkRoot = root;
            this.manifest = manifest;
            this.packageName = cpu;
        }

        /**
         * The package name stays null until setPackageName is called. The manifest must have a
         * root directory, otherwise IllegalArgumentException is thrown.
         */
        ManifestHelper(@NonNull SdkDeviceDescriptor device, @NonNull String compiler,
                @NonNull SdkManifestDescriptor manifest) {
            this.compiler = compiler;
            this.device = device;

            String root = manifest.getSdkRootDirectory();
            if (root == null) {
                throw new IllegalArgumentException();
            }
            this.sdkRoot = root;

            this.manifest = manifest;
        }

        public void setPackageName(@Nullable String packageName) {
            this.packageName = packageName;
        }

        /**
         * Sources are first selected by this helper's device and compiler plus the given variant
         * and type, then listed on disk through getAllFiles.
         */
        @NonNull
        public Collection<String> getComponentFiles(@NonNull SdkComponentDescriptor componentDescriptor,
                @Nullable String sourceVariant, @Nullable String componentType) {
            Collection<SdkComponentSource> sdkComponentSources = componentDescriptor.getSources(device, compiler,
                    sourceVariant, componentType);
            return getAllFiles(sdkComponentSources);
        }

        /**
         * This function creates and returns the regular expression string from the file mask string with concrete
         * variables for this manifest. Will be resolved variables in form (e.g. "$|variable_name|" or
         * "$[variable_name]").
         *
         * @see SdkManifestDescriptor#regexFromFileMask(String, SdkDeviceDescriptor, String, String)
         *
         * @param fileMask
         *            string containing the file mask with variables.
         * @return the file mask string with all variables resolved.
         */
        @NonNull
        public String regexFromFileMask(@NonNull String fileMask) {
            return SdkManifestDescriptor.regexFromFileMask(fileMask, device, compiler, packageName);
        }

        /**
         * Applies the {@link #resolveVariables} method to all collection elements.
         *
         * @param inputs
         * @return new collection with resolved elements; {@code null} elements are kept as {@code null}.
         */
        @NonNull
        public Collection<String> resolveVariables(@NonNull Collection<String> inputs) {
            List<String> result = new ArrayList<String>();
            for (String input : inputs) {
                if (input != null) {
                    result.add(resolveVariables(input));
                } else {
                    result.add(null);
                }
            }
            return result;
        }

        /**
         * Returns the resolved paths only; nothing is checked on disk.
         */
        @NonNull
        public Collection<String> getResolvedPaths(@NonNull SdkComponentDescriptor component,
                @Nullable String variant, @Nullable String type) {
            List<String> paths = new ArrayList<String>();
            Collection<SdkComponentSource> sources = component.getSources(device, compiler, variant, type);
            for (SdkComponentSource source : sources) {
                paths.add(source.getPath());
            }
            return resolveVariables(paths);
        }

        /**
         * Uses the package name current at call time, so a later setPackageName changes the
         * result.
         */
        @NonNull
        public String resolveVariables(@NonNull String input) {
            return SdkManifestDescriptor.resolveVariables(input, device, compiler, packageName);
        }

        @NonNull
        public SdkToolchainsDescriptor.SdkToolchainDescriptor resolveVariables(
                @NonNull SdkToolchainsDescriptor.SdkToolchainDescriptor toolchain) {
            String compilerLoc = toolchain.getCompiler();
            String name = toolchain.getName();
            String userName = toolchain.getUserName();
            String[] ids = toolchain.getToolchainIds();

            Collection<SdkOption> options = toolchain.getOptions();
            Collection<SdkOption> resolvedOptions = resolveVariablesForOptions(options);
            // Options are keyed by id, so when ids repeat the later option wins.
            Map<String, SdkOption> optionsMap = new HashMap<String, SdkOption>(resolvedOptions.size());
            for (SdkOption resolvedOption : resolvedOptions) {
                optionsMap.put(resolvedOption.getId(), resolvedOption);
            }

            return new SdkToolchainsDescriptor.SdkToolchainDescriptor(name, compilerLoc, userName, ids, optionsMap);
        }

        @NonNull
        public Collection<SdkOption> resolveVariablesForOptions(@NonNull Collection<SdkOption> options) {
            Collection<SdkOption> result = new ArrayList<SdkOption>(options.size());
            for (SdkOption option : options) {
                if (option == null) {
                    result.add(null);
                } else {
                    result.add(resolveVariables(option));
                }
            }
            return result;
        }

        @NonNull
        public SdkOption resolveVariables(@NonNull SdkOption option) {
            String name = option.getName();
            String id = option.getId();
            String type = option.getType().toString();
            assert type != null;
            String[] values = option.getValuesArray();
            // Null values are left as null in their slots.
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if (value == null) {
                    continue;
                }
                values[i] = resolveVariables(value);
            }
            String[] variants = option.getVariants();
            return new SdkOption(id, name, values, type, variants);
        }

        /**
         * Builds a new manifest whose components and toolchains have their variables resolved for
         * this helper's device, compiler and package. Devices and boards are passed on as the same
         * objects. Compilers, format version, build version, root and version number are taken
         * over from the source manifest.
         */
        @NonNull
        public SdkManifestDescriptor resolveVariables() {
            SdkComponentsDescriptor resolvedComponents = new SdkComponentsDescriptor();
            SdkComponentsDescriptor components = manifest.getSdkComponentsDescriptor();

            Map<String, SdkComponentDescriptor> resolvedComponentsMap = new HashMap<String, SdkComponentDescriptor>();
            for (String componentId : components.getSdkComponentsIds()) {
                SdkComponentDescriptor component = components.getSdkComponentDescriptor(componentId);
                assert component != null;
                SdkComponentDescriptor resolvedComponent = resolveVariables(component);
                resolvedComponentsMap.put(componentId, resolvedComponent);
            }
            resolvedComponents.setSdkComponents(resolvedComponentsMap);

            SdkDevicesDescriptor devices = manifest.getSdkDevicesDescriptor();
            SdkBoardsDescriptor boards = manifest.getSdkBoardsDescriptor();

            SdkToolchainsDescriptor toolchains = manifest.getSdkToolchainsDescriptor();
            Map<String, SdkToolchainDescriptor> resolvedToolchainsMap = new HashMap<String, SdkToolchainDescriptor>();

            for (String toolchainId : toolchains.getSdkToolchainNames()) {
                SdkToolchainDescriptor toolchain = toolchains.getSdkToolchainDescriptor(toolchainId);
                assert toolchain != null;
                SdkToolchainDescriptor resolvedToolchain = resolveVariables(toolchain);
                resolvedToolchainsMap.put(toolchainId, resolvedToolchain);
            }
            SdkToolchainsDescriptor resolvedToolchains = new SdkToolchainsDescriptor(resolvedToolchainsMap);

            Builder manifestBuilder = new Builder();
            manifestBuilder.setCompilers(manifest.getCompilers());
            manifestBuilder.setManifestFormatVersion(manifest.getManifestFormatVersion());
            manifestBuilder.setSdkBoardsDescriptor(boards);
            manifestBuilder.setSdkBuildVersionValue(manifest.getSdkBuildVersionValue());
            manifestBuilder.setSdkComponentsDescriptor(resolvedComponents);
            manifestBuilder.setSdkDevicesDescriptor(devices);
            manifestBuilder.setSdkRootDirectory(manifest.getSdkRootDirectory());
            manifestBuilder.setSdkToolchainsDescriptor(resolvedToolchains);
            manifestBuilder.setSdkVersionNumber(manifest.getSdkVersionNumber());
            manifestBuilder.setSdkRepoId(manifest.getSdkRepositoryId());
            manifestBuilder.setSdkRepoName(manifest.getSdkRepositoryName());

            return manifestBuilder.build();
        }

        @NonNull
        public SdkComponentsDescriptor.SdkComponentDescriptor resolveVariables(
                @NonNull SdkComponentsDescriptor.SdkComponentDescriptor component) {
            Collection<SdkComponentSource> resolvedSources = new ArrayList<SdkComponentSource>();
            for (SdkComponentSource source : component.getSources()) {
                // Null sources stay as null entries, so positions line up with the original list.
                // For the rest, path and mask are replaced on the new copy.
                SdkComponentSource resolvedSource = null;
                if (source != null) {
                    resolvedSource = new SdkComponentSource(source);
                    resolvedSource.setPath(resolveVariables(source.getPath()));
                    if (source.getFileMask() != null)
                        resolvedSource.setFileMask(resolveVariables(source.getFileMask()));
                }
                resolvedSources.add(resolvedSource);
            }

            SdkToolchainsDescriptor toolchains = component.getSdkToolchainsDescriptor();
            SdkToolchainsDescriptor resolvedToolchains = toolchains;
            // A component without toolchains keeps null rather than an empty descriptor.
            if (toolchains != null) {
                Map<String, SdkToolchainsDescriptor.SdkToolchainDescriptor> resolvedToolchainsMap = new HashMap<String, SdkToolchainsDescriptor.SdkToolchainDescriptor>();
                for (String toolchainId : toolchains.getSdkToolchainNames()) {
                    SdkToolchainDescriptor toolchain = toolchains.getSdkToolchainDescriptor(toolchainId);
                    assert toolchain != null;
                    SdkToolchainDescriptor resolvedToolchain = resolveVariables(toolchain);
                    resolvedToolchainsMap.put(toolchainId, resolvedToolchain);
                }
                resolvedToolchains = new SdkToolchainsDescriptor(resolvedToolchainsMap);
            }

            return new SdkComponentsDescriptor.SdkComponentDescriptor(component.getName(), component.getType(),
                    UtilsText.safeString(component.getApiVersion()), resolvedSources, resolvedToolchains);
        }

        @NonNull
        public BaseSdkSource resolveVariables(@NonNull BaseSdkSource source) {
            String path = source.getPath();
            String mask = source.getFileMask();

            return new BaseSdkSource(resolveVariables(path), mask == null ? null : resolveVariables(mask));
        }

        /**
         * Collects all files from sources to one collection. The files are represented like values of the path
         * collection.
         *
         * @param boardDescriptor
         *            board for which we need to get a list of path to all available files
         * @return list of absolute paths from all board files sources
         */
        @NonNull
        public Collection<String> getBoardFiles(@NonNull SdkBoardDescriptor boardDescriptor) {
            return getAllFiles(boardDescriptor.getSdkBoardSources());
        }

        /**
         * Each source's path and mask are resolved for this helper before listing. Null sources
         * and missing or unreadable directories add nothing. Only regular files directly inside
         * each directory are listed, and nothing from subdirectories. The returned set keeps no
         * order.
         */
        @NonNull
        public Collection<String> getAllFiles(@NonNull Collection<? extends BaseSdkSource> sdkSources) {
            Collection<String> result = new ArrayList<String>();
            for (BaseSdkSource source : sdkSources) {
                if (source != null) {
                    List<File> files = getAllFilesInDirectory(resolveVariables(source), false);
                    if (files != null) {
                        for (File file : files) {
                            result.add(file.getAbsolutePath());
                        }
                    }
                }
            }
            // Several sources may refer to the same file, the set removes duplicated elements.
            return new HashSet<String>(result);
        }

        @NonNull
        public SdkManifestDescriptor getSdkManifestDescriptor() {
            return manifest;
        }

        @Nullable
        private List<File> getAllFilesInDirectory(@NonNull String path, @Nullable String fileMask,
                boolean includeDirectories) {
            // The source path is relative to the SDK root. It is joined with the platform
            // separator and then converted to the OS path format.
            File directory = new File(
                    UtilsFile.convertToOSPathFormat(sdkRoot + File.separator + path));

            Pattern pattern = null;
            if (fileMask != null) {
                // The mask goes through the helper's regexFromFileMask, which resolves variables
                // again and translates wildcards. A mask that does not form a valid regex after
                // this makes Pattern.compile throw PatternSyntaxException.
                String regex = regexFromFileMask(fileMask);
                pattern = Pattern.compile(regex);
            }

            if (directory.isDirectory()) {
                File[] children = directory.listFiles();
                // listFiles() returns null when the directory cannot be read
                if (children == null) {
                    return null;
                }
                List<File> result = new ArrayList<File>();
                for (File child : children) {
                    if (includeDirectories || child.isFile()) {
                        if (pattern == null) {
                            result.add(child);
                        } else if (pattern.matcher(child.getName()).matches()) {
                            result.add(child);
                        }
                    }
                }
                return result;
            }

            // A missing path, or a path that is a file, gives null. This is distinct from the
            // empty list returned for an empty directory.
            return null;
        }

        @Nullable
        private List<File> getAllFilesInDirectory(@NonNull BaseSdkSource sdkSource, boolean includeDirectories) {
            return getAllFilesInDirectory(sdkSource.getPath(), sdkSource.getFileMask(), includeDirectories);
        }

        @NonNull
        public Collection<SdkComponentSource> getComponentSources(@NonNull SdkComponentDescriptor component,
                @Nullable String variant, @Nullable String type) {
            return component.getSources(device, compiler, variant, type);
        }

        @NonNull
        public SdkDeviceDescriptor getDevice() {
            return device;
        }

    }
}
