/*
 * Finds the SDK component that a given source file belongs to and returns the source folders of
 * every component variant that lists that file. detectSdkPathsForModule loads the manifest from
 * the SDK root and collects every component's source folders. It makes them absolute, OS-specific
 * and variable-resolved, keeps those that contain the file, then strips the root again.
 * getAllModuleSourcePaths then matches those relative folders and the file mask against each
 * component and gathers the sources of the matching variants, which are finally converted to
 * Eclipse format. All helpers are static and keep no state.
 */
package com.lorridor.core.kpsdk.preferences;

import com.lorridor.core.kpsdk.preferences.descriptors.SdkComponentsDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkComponentsDescriptor.SdkComponentDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkComponentsDescriptor.SdkComponentDescriptor.SdkComponentSource;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkDevicesDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor;
import com.lorridor.core.kpsdk.preferences.descriptors.SdkManifestDescriptor.ManifestHelper;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SdkModuleFinder {
	/**
	 * 
	 * @param fileName
	 *            the file name with no path to the file
	 * @param cpuVariant
	 *            the selected cpu variant
	 * @param sdkRoot
	 *            the sdk root, a trailing path separator is appended if missing
	 * @param compiler
	 *            the compiler name
	 * 
	 * @return found module sources paths, in Eclipse format and relative to given sdk root or
	 *         <code>null</code> if the search was unsuccessful
	 */
	@Nullable
	public static String[] detectSdkPathsForModule(@NonNull String fileName, @NonNull String cpuVariant, @NonNull String sdkRoot,
			@NonNull String compiler) {
		// The root is forced to end in a separator, so that plain concatenation in addPrefix and
		// the later removePrefix give relative paths with no leading separator; for example
		// "C:/sdk" becomes "C:\sdk\" before the final OS conversion.
		sdkRoot = convertToOsSpecificFormat(sdkRoot, true);
		SdkManifestDescriptor sdkManifestDescriptor = PEProjectExtenderSDK.manifestLoad(sdkRoot);
		SdkComponentsDescriptor components = sdkManifestDescriptor.getSdkComponentsDescriptor();
		SdkDevicesDescriptor devices = sdkManifestDescriptor.getSdkDevicesDescriptor();
		// Without component or device descriptors there is nothing to search, so failure is
		// reported as null, the same as an empty result at the end.
		if (components == null || devices == null) {
			return null;
		}
		ManifestHelper manifestHelper = sdkManifestDescriptor.getManifestHelper(cpuVariant, compiler);
		List<String> pathsToModulesSources = getAllSourcePaths(components);
		// Duplicates are dropped before the file system is checked; the set loses the manifest
		// order.
		pathsToModulesSources = removeDuplicates(pathsToModulesSources);
		pathsToModulesSources = addPrefix(sdkRoot, pathsToModulesSources);
		pathsToModulesSources = convertToOsSpecificFormat(pathsToModulesSources);
		pathsToModulesSources = resolveVariables(pathsToModulesSources, manifestHelper);
		List<String> pathsToFile = UtilsFile.filterPathsContainingFile(pathsToModulesSources, fileName);
		String[] pathsToFileArray = toStringArray(pathsToFile);
		// Strips the root in place so the folders become relative again, e.g.
		// "C:\sdk\platform\drivers" becomes "platform\drivers", and can be compared with manifest
		// paths normalised the same way in getAllMatchingComponentVariants.
		removePrefix(pathsToFileArray, sdkRoot);
		String[] result = getAllModuleSourcePaths(components, pathsToFileArray, manifestHelper, fileName);
		toEclipsePaths(result);
		// An empty match is reported as null, not as an empty array.
		return result.length == 0 ? null : result;
	}

	@NonNull
	static List<String> resolveVariables(@NonNull List<String> paths, @NonNull ManifestHelper manifestHelper) {
		List<String> result = new ArrayList<String>(paths.size());
		for (String path : paths) {
			// Null entries are kept at their position, so the output has the same size and order
			// as the input; the other list helpers do the same.
			if (path != null) {
				String resolvedPath = manifestHelper.resolveVariables(path);
				result.add(resolvedPath);
			} else {
				result.add(path);
			}
		}
		return result;
	}

	@NonNull
	static List<String> convertToOsSpecificFormat(@NonNull List<String> paths) {
		List<String> result = new ArrayList<String>(paths.size());
		for (String path : paths) {
			if (path != null) {
				result.add(UtilsFile.convertToOSPathFormat(path));
			} else {
				result.add(path);
			}
		}
		return result;
	}

	@NonNull
	static List<String> addPrefix(@NonNull String prefix, @NonNull List<String> strings) {
		List<String> result = new ArrayList<String>(strings.size());
		for (String string : strings) {
			if (string == null) {
				result.add(null);
			} else {
				result.add(prefix + string);
			}
		}
		return result;
	}

	@NonNull
	static String convertToOsSpecificFormat(@NonNull String path, boolean appendSlashIfNotPresent) {
		String result = path;
		if (appendSlashIfNotPresent) {
			// The separator is checked and appended in Windows form first, so only a backslash has
			// to be tested; the final call converts the whole path, separator included.
			result = UtilsFile.convertToWinPathFormat(result);
			if (!result.endsWith("\\")) {
				result += "\\";
			}
		}

		return UtilsFile.convertToOSPathFormat(result);
	}

	@NonNull
	static String[] getAllModuleSourcePaths(@NonNull SdkComponentsDescriptor sdkComponentsDescriptor,
			@NonNull String[] osSpecificRelativePathsToFile, @NonNull ManifestHelper manifestHelper, @NonNull String fileName) {
		// Returns on the first component that yields at least one path, so when several components
		// match, the iteration order of the ids decides which one wins.
		for (String compId : sdkComponentsDescriptor.getSdkComponentsIds()) {
			SdkComponentDescriptor componentDescriptor = sdkComponentsDescriptor.getSdkComponentDescriptor(compId);
			if (componentDescriptor != null) {
				List<String> matchingComponentVariants = getAllMatchingComponentVariants(componentDescriptor, osSpecificRelativePathsToFile,
						manifestHelper, fileName);
				if (matchingComponentVariants != null) {
					Collection<SdkComponentSource> sourcesMatchingVariants = new ArrayList<SdkComponentSource>();
					for (String matchingComponentVariant : matchingComponentVariants) {
						// Sources of every matching variant are merged; one folder may appear
						// under several variants, hence the removeDuplicates below.
						sourcesMatchingVariants.addAll(manifestHelper.getComponentSources(componentDescriptor, matchingComponentVariant, null));
					}
					if (!sourcesMatchingVariants.isEmpty()) {
						List<String> paths = new ArrayList<String>();
						for (SdkComponentSource source : sourcesMatchingVariants) {
							paths.add(source.getPath());
						}
						paths = removeDuplicates(paths);
						paths = resolveVariables(paths, manifestHelper);
						String[] result = toStringArray(paths);
						if (result.length != 0) {
							return result;
						}
					}
				}
			}
		}
		return new String[0];
	}

	@Nullable
	static List<String> getAllMatchingComponentVariants(@NonNull SdkComponentDescriptor componentDescriptor,
			@NonNull String[] osSpecificRelativePathsToFile, @NonNull ManifestHelper helper, @NonNull String fileName) {
		Set<String> matching = new HashSet<String>();
		Collection<SdkComponentSource> sdkComponentSources = helper.getComponentSources(componentDescriptor, null, null);
		for (SdkComponentSource sdkComponentSource : sdkComponentSources) {
			String path = sdkComponentSource.getPath();
			String mask = sdkComponentSource.getFileMask();
			// The manifest path gets the same OS conversion and variable resolution as the
			// candidate paths, so that the plain equals check below can match.
			path = UtilsFile.convertToOSPathFormat(path);
			path = helper.resolveVariables(path);
			for (String pathToFile : osSpecificRelativePathsToFile) {
				// A folder match alone is not enough; the file name must also fit this source's
				// mask. Variants go into a set, so each is returned once.
				if (pathToFile.equals(path) && matchesFileMask(fileName, mask, helper)) {
					matching.add(sdkComponentSource.getVariant());
				}
			}
		}
		if (!matching.isEmpty()) {
			return new ArrayList<String>(matching);
		}
		// Null rather than an empty list means no variant matched; the caller checks for null.
		return null;
	}

	@NonNull
	static List<String> filterPathsForVariant(@NonNull List<String> paths, @NonNull List<String> variants, @NonNull String variantToFilter) {
		// Paths and variants are parallel lists. An entry is kept when its variant equals the
		// filter or is empty, so variant-less sources apply to all variants; e.g. paths [a,b,c]
		// with variants ["x","","y"] and filter "x" give [a,b].
		if (paths.size() != variants.size()) {
			throw new IllegalArgumentException("Size of the paths must be equal to the size of the variants");
		}
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			String variant = variants.get(i);
			if (variantToFilter.equals(variant) || UtilsText.isEmpty(variant)) {
				result.add(paths.get(i));
			}
		}
		return result;
	}

	static boolean matchesFileMask(@NonNull String fileName, @NonNull String fileMask, @NonNull ManifestHelper helper) {
		// After the mask becomes a regex, any variable left unresolved is replaced by ".*" so it
		// matches anything; String.matches needs the whole file name to match.
		fileMask = helper.regexFromFileMask(fileMask);
		if (SdkManifestDescriptor.containsUnresolvedVariable(fileMask)) {
			fileMask = SdkManifestDescriptor.replaceAllVariablesWith(fileMask, ".*");
		}
		return fileName.matches(fileMask);
	}

	@NonNull
	static List<String> getAllSourcePaths(@NonNull SdkComponentsDescriptor sdkComponentsDescriptor) {
		List<String> sourcePaths = new ArrayList<String>();
		for (String compId : sdkComponentsDescriptor.getSdkComponentsIds()) {
			SdkComponentDescriptor componentSources = sdkComponentsDescriptor.getSdkComponentDescriptor(compId);
			if (componentSources != null) {
				// Raw sources of every component and variant are taken, so the folder search does
				// not depend on the selected variant.
				Collection<SdkComponentSource> sdkComponentSources = componentSources.getSources();
				for (SdkComponentSource sdkComponentSource : sdkComponentSources) {
					sourcePaths.add(sdkComponentSource.getPath());
				}
			}
		}
		return sourcePaths;
	}

	@NonNull
	static String[] toStringArray(@NonNull List<String> strings) {
		String[] result = new String[strings.size()];
		return strings.toArray(result);
	}

	@NonNull
	static List<String> removeDuplicates(@NonNull Collection<String> strings) {
		// Order is not kept, because the set decides the result's order.
		Set<String> set = new HashSet<String>(strings);
		return new ArrayList<String>(set);
	}

	static void removePrefix(@NonNull String[] strings, @NonNull String prefix) {
		for (int i = 0; i < strings.length; i++) {
			// Entries that do not start with the prefix are left unchanged.
			if (strings[i] != null && strings[i].startsWith(prefix)) {
				strings[i] = strings[i].substring(prefix.length());
			}
		}
	}

	static void toEclipsePaths(@NonNull String[] paths) {
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (path != null) {
				// Converted in place; the caller's array is the result.
				paths[i] = UtilsFile.convertToEclipsePathFormat(path);
			}
		}
	}
}
