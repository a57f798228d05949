/*
 * Holds toolchain descriptions keyed by toolchain name, each with a compiler, a user name, a list
 * of accepted toolchain ids and options keyed by option id. The outer Builder gathers toolchains
 * and the nested Builder gathers options, both into a HashMap, so a later entry with the same key
 * replaces the earlier one and read methods return entries in no fixed order. Lookups by toolchain
 * name or option id are map gets, while lookups by option name or by variant scan every option.
 */
package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SdkToolchainsDescriptor {

	@NonNull
	private Map<String, SdkToolchainDescriptor> toolchains;

	SdkToolchainsDescriptor() {
		// Starts with an empty map, so the getters return empty collections and every lookup
		// returns null.
		toolchains = new HashMap<String, SdkToolchainsDescriptor.SdkToolchainDescriptor>();
	}

	SdkToolchainsDescriptor(@NonNull Map<String, SdkToolchainDescriptor> toolchains) {
		this.toolchains = toolchains;
	}

	public @NonNull Collection<SdkToolchainDescriptor> getSdkToolchainDescriptors() {
		Collection<SdkToolchainDescriptor> toolchainDescriptors = toolchains.values();
		assert toolchainDescriptors != null;
		return CollectionsUtils.unmodifiableCollection(toolchainDescriptors);
	}
	
	/**
	 * Returns null for a name never added; if two toolchains were added with the same name, the
	 * one added last is returned.
	 */
	public @Nullable SdkToolchainDescriptor getSdkToolchainDescriptor(String name) {
		return toolchains.get(name);
	}

	public @NonNull Collection<String> getSdkToolchainNames() {
		Collection<String> names = toolchains.keySet();
		assert names != null;
		return CollectionsUtils.unmodifiableCollection(names);
	}

	public static class Builder {

		@NonNull
		private Map<String, SdkToolchainDescriptor> toolchains;

		public Builder() {
			toolchains = new HashMap<String, SdkToolchainsDescriptor.SdkToolchainDescriptor>();
		}
		
		/**
		 * Keys by the toolchain's own name, so adding two toolchains both named "gcc" keeps only
		 * the second.
		 */
		public @NonNull Builder addSdkToolchain(@NonNull SdkToolchainDescriptor toolchain) {
			toolchains.put(toolchain.getName(), toolchain);
			return this;
		}
		
		/**
		 * Builds the toolchain first and keys it by the built descriptor's name, the same
		 * replacement rule as the other overload.
		 */
		public @NonNull Builder addSdkToolchain(@NonNull SdkToolchainDescriptor.Builder toolchain) {
			SdkToolchainDescriptor toolchainDescriptor = toolchain.build();
			toolchains.put(toolchainDescriptor.getName(), toolchainDescriptor);
			return this;
		}
		
		public @NonNull SdkToolchainsDescriptor build() {
			return new SdkToolchainsDescriptor(toolchains);
		}
	}
	
	public static class SdkToolchainDescriptor {

		@NonNull
		private String name;

		@NonNull
		private String compiler;

		@NonNull
		private String[] toolchainIds;

		@NonNull
		private String userName;

		@NonNull
		private Map<String, SdkOption> options;

		SdkToolchainDescriptor(@NonNull String name, @NonNull String compiler, @NonNull String userName,
				@NonNull String[] toolchainIds, @NonNull Map<String, SdkOption> options) {
			this.name = name;
			this.compiler = compiler;
			this.userName = userName;
			this.toolchainIds = toolchainIds;
			this.options = options;
		}

		public @NonNull String getName() {
			return name;
		}

		public @NonNull String getCompiler() {
			return compiler;
		}
		
		public @NonNull String getUserName() {
			return userName;
		}

		/**
		 * Compares each stored id to the argument with String.equals, so a null id never matches,
		 * and an empty id array also gives false.
		 */
		public boolean containsId(@Nullable String id) {
			for (int i = 0; i < toolchainIds.length; i++) {
				if (toolchainIds[i].equals(id)) {
					return true;
				}
			}
			return false;
		}

		public @NonNull String[] getToolchainIds() {
			return toolchainIds;
		}
		
		public @NonNull Collection<SdkOption> getOptions() {
			Collection<SdkOption> optionValues = options.values();
			assert optionValues != null;
			return CollectionsUtils.unmodifiableCollection(optionValues);
		}

		/**
		 * Builds a new list in HashMap iteration order; two options that share a name both appear.
		 */
		public @NonNull Collection<String> getOptionNames() {
			Collection<String> optionNames = new ArrayList<String>(options.size());
			for (SdkOption option : options.values()) {
				optionNames.add(option.getName());
			}
	
			return optionNames;
		}
		
		public @NonNull Collection<String> getOptionIDs() {
			Collection<String> symbols = options.keySet();
			assert symbols != null;
			return CollectionsUtils.unmodifiableCollection(symbols);
		}

		/**
		 * The inner break adds an option at most once: an option with variants "debug" and
		 * "release" is added once for variant "debug". A null variant matches nothing because
		 * equals(null) is false.
		 */
		public @NonNull Collection<SdkOption> getOptionsForVariant(@Nullable String variant) {
			Collection<SdkOption> selectedOptions = new ArrayList<SdkOption>();
			for (SdkOption option : options.values()) {
				for (String optionVariant : option.getVariants()) {
					if (optionVariant.equals(variant)) {
						selectedOptions.add(option);
						break;
					}
				}
			}
			return selectedOptions;
		}

		/**
		 * Uses the id that addOption used as the key; an unknown id gives null.
		 */
		public @Nullable SdkOption getOptionById(@Nullable String id) {
			return options.get(id);
		}
		
		/**
		 * Returns the first option whose name matches, in HashMap order, so when names repeat
		 * which one comes back is not fixed; null if none matches.
		 */
		public @Nullable SdkOption getOption(String optionName) {
			for (SdkOption option : options.values()) {
				if (option.getName().equals(optionName)) {
					return option;
				}
			}
			return null;
		}
		
		public static class Builder {
			@NonNull
			private String name;
			@NonNull
			private String compilerName;
			@NonNull
			private String userName;
			@NonNull
			private String[] toolchainIds;
			@NonNull
			private Map<String, SdkOption> options;

			public Builder(@NonNull String name, @NonNull String compiler, @NonNull String userName, @NonNull String[] ids) {
				this.name = name;
				this.compilerName = compiler;
				this.userName = userName;
				this.toolchainIds = ids;
				this.options = new HashMap<String, SdkOption>();
			}

			public @NonNull Builder addOption(@NonNull SdkOption option) {
				// A second option with the same id replaces the first.
				options.put(option.getId(), option);
				return this;
			}

			/**
			 * Null entries are skipped; the rest go through addOption, so same-id replacement
			 * applies here too.
			 */
			public @NonNull Builder addOptions(@NonNull Collection<SdkOption> optionsToAdd) {
				for (SdkOption option : optionsToAdd) {
					if (option != null)
						this.addOption(option);
				}
				return this;
			}

			public @NonNull SdkToolchainDescriptor build() {
				return new SdkToolchainDescriptor(name, compilerName, userName, toolchainIds, options);
			}

		}

	}

}
