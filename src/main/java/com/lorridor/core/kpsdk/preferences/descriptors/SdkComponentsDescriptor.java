/*
 * Describes the SDK's components, each kept in a map under the key type + "_" + name, together
 * with its apiVersion, toolchains and source entries. SdkComponentsDescriptor.Builder collects
 * components through setSdkComponentSources, and build() hands a copy of its map to the
 * package-private setter. SdkComponentSource.Builder does the same for single source entries.
 * Lookups either rebuild the composite key from a name and type, or scan the map values by name.
 * getSources narrows a component's sources to a device's core and to a compiler, variant and
 * source type; an empty value on either side counts as matching anything.
 */
package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;
import com.lorridor.utils.text.UtilsText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SdkComponentsDescriptor is an immutable class representing different components
 * of sdk and information related to them.
 */
public class SdkComponentsDescriptor {
    /**
     * Keyed by type + "_" + name, as built in Builder.setSdkComponentSources, so two components
     * with the same type and name leave only the one put last.
     */
    @NonNull
    private Map<String, SdkComponentDescriptor> sdkComponents = new HashMap<String, SdkComponentDescriptor>();

    /**
     * Package-private, so instances come from Builder.build(), which fills the map through
     * setSdkComponents.
     */
    SdkComponentsDescriptor() {
    }

    /**
     * One component: its name and type, optional apiVersion and toolchains, and the source entries
     * that getSources filters by device and build settings.
     */
    public static class SdkComponentDescriptor {
        @NonNull
        private String name;
        @NonNull
        private String type;
        @Nullable
        private String apiVersion;
        @Nullable
        private SdkToolchainsDescriptor toolchains;

        @NonNull
        private Collection<SdkComponentSource> sources = new ArrayList<SdkComponentSource>();

        public SdkComponentDescriptor(@NonNull String name, @NonNull String type, @Nullable String apiVersion,
                                      @NonNull Collection<SdkComponentSource> sources,
                                      @Nullable SdkToolchainsDescriptor toolchains) {
            this.apiVersion = apiVersion;
            this.name = name;
            this.type = type;
            // Copies the caller's collection into a new list, so later changes to that collection
            // do not reach this component.
            this.sources = new ArrayList<SdkComponentSource>(sources);
            this.toolchains = toolchains;
        }

        @Nullable
        public String getApiVersion() {
            return apiVersion;
        }

        void setApiVersion(@Nullable String apiVersion) {
            this.apiVersion = apiVersion;
        }

        /**
         * Returns sources matching given device, compiler, variant and source
         * type parameters. If any of the parameters is null or empty, no
         * filtering by the corresponding parameter is done.
         * 
         * @return Returns an empty Collection if no such source is found.
         */
        @NonNull
        public Collection<SdkComponentSource> getSources(@NonNull SdkDeviceDescriptor device,
                                                         @Nullable String compiler, @Nullable String variant,
                                                         @Nullable String sourceType) {

            Collection<SdkComponentSource> result = new ArrayList<SdkComponentSource>();

            for (SdkComponentSource source : sources) {
                // Compiler and variant are checked first, and an empty value on the source side
                // also matches. Example: compiler "gcc" keeps sources whose compiler is "gcc" or
                // "" and drops one whose compiler is "iar".
                if ((compiler == null || compiler.isEmpty() || source.getCompiler().isEmpty() || compiler
                        .equals(source.getCompiler()))
                        && (variant == null || variant.isEmpty() || source.getVariant().isEmpty() || variant
                                .equals(source.getVariant()))) {

                    final String sourceCoreName = source.getCore();
                    // A source core limits the source to devices with that core. A source with no
                    // core, or a device whose core UtilsText.isEmpty reports as empty, skips this
                    // check. Example: a source with core "m4" is dropped for a device with core
                    // "m0".
                    if (sourceCoreName == null || sourceCoreName.isEmpty() || UtilsText.isEmpty(device.getCore())
                            || sourceCoreName.equals(device.getCore())) {
                        // The source type check runs last and uses the same wildcard rule as
                        // compiler and variant.
                        if ((sourceType == null || sourceType.isEmpty() || source.getType().isEmpty() || sourceType
                                .equals(source.getType()))) {
                            result.add(source);
                        }
                    }
                }
            }
            // Sources keep their stored order, and the result holds the same source objects, not
            // copies.
            return result;
        }

        /**
         * Returns path parameters of all the sources.
         */
        @NonNull
        public Collection<String> getAllSourcePaths() {
            // One path per source, in source order, with duplicates kept.
            List<String> result = new ArrayList<String>();
            for (SdkComponentSource source : sources) {
                result.add(source.getPath());
            }
            return result;
        }

        /**
         * Returns file masks of all the sources.
         */
        @NonNull
        public Collection<String> getAllSourceFileMasks() {
            List<String> result = new ArrayList<String>();
            for (SdkComponentSource source : sources) {
                result.add(source.getFileMask());
            }
            return result;
        }

        /**
         * Returns file types of all the sources.
         */
        @NonNull
        public Collection<String> getAllSourceTypes() {
            List<String> result = new ArrayList<String>();
            for (SdkComponentSource source : sources) {
                result.add(source.getType());
            }
            return result;
        }

        /**
         * Returns variant parameters of all the sources. Returns an empty
         * list, if no source has a stated variant.
         */
        @NonNull
        public Collection<String> getAllSourceVariants() {
            List<String> result = new ArrayList<String>();
            // Stays true only while every variant seen is empty by UtilsText.isEmpty. Empty
            // variants are still added, so variants "" and "debug" give ["", "debug"], while ""
            // and "" give an empty list.
            boolean shouldBeEmpty = true;
            for (SdkComponentSource source : sources) {
                String variant = source.getVariant();
                if (!UtilsText.isEmpty(variant)) {
                    shouldBeEmpty = false;
                }
                result.add(variant);
            }
            if (shouldBeEmpty == true) {
                result = new ArrayList<String>();
            }
            return result;
        }

        /**
         * Returns core parameters of all the sources. Returns an empty list,
         * if no source has a stated core.
         */
        @NonNull
        public Collection<String> getAllSourceCores() {
            List<String> result = new ArrayList<String>();
            // Same rule as getAllSourceVariants: empty cores are listed next to stated ones, and
            // the whole list is dropped when no source states a core.
            boolean shouldBeEmpty = true;
            for (SdkComponentSource source : sources) {
                String cores = source.getCore();
                if (!UtilsText.isEmpty(cores)) {
                    shouldBeEmpty = false;
                }
                result.add(cores);
            }
            if (shouldBeEmpty == true) {
                result = new ArrayList<String>();

            }
            return result;
        }

        /**
         * Returns compilers of all the sources. Returns an empty list, if no
         * source has a stated compiler.
         */
        @NonNull
        public Collection<String> getAllSourceCompilers() {
            List<String> result = new ArrayList<String>();
            // Same rule again for compilers: with compilers "" and "gcc" the result is ["",
            // "gcc"]; with only empty compilers it is an empty list.
            boolean shouldBeEmpty = true;
            for (SdkComponentSource source : sources) {
                String compiler = source.getCompiler();
                if (!UtilsText.isEmpty(compiler)) {
                    shouldBeEmpty = false;
                }
                result.add(compiler);
            }
            if (shouldBeEmpty == true) {
                result = new ArrayList<String>();
            }
            return result;
        }

        @Nullable
        public SdkToolchainsDescriptor getSdkToolchainsDescriptor() {
            return toolchains;
        }

        @Nullable
        public SdkToolchainsDescriptor.SdkToolchainDescriptor getSdkToolchainDescriptor(String toolchainName) {
            SdkToolchainsDescriptor.SdkToolchainDescriptor result = null;

            // Without a toolchains descriptor the lookup returns null instead of delegating.
            if (toolchains != null) {
                result = toolchains.getSdkToolchainDescriptor(toolchainName);
            }

            return result;
        }

        @NonNull
        public Collection<SdkComponentSource> getSources() {
            Collection<SdkComponentSource> result = sources;
            // Returns every stored source wrapped by CollectionsUtils.unmodifiableCollection;
            // unlike the filtering overload, nothing is left out.
            return CollectionsUtils.unmodifiableCollection(result);
        }

        void setSources(@NonNull Collection<SdkComponentSource> sources) {
            // Stores the given collection itself, not a copy as the constructor makes, so the
            // caller's later changes show in this component.
            this.sources = sources;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getType() {
            return type;
        }

        /**
         * A single source entry: the location data held by BaseSdkSource, plus a type and an
         * optional variant, compiler and core. Variant, compiler and core start as empty strings,
         * which getSources reads as matching anything.
         */
        public static class SdkComponentSource extends BaseSdkSource {
            @NonNull
            private String type;

            @NonNull
            private String variant = "";
            @NonNull
            private String compiler = "";
            @NonNull
            private String core = "";

            /**
             * Leaves variant, compiler and core at their empty defaults;
             * SdkComponentSource.Builder sets them afterwards.
             */
            SdkComponentSource(@NonNull String path, @NonNull String fileMask, @NonNull String type) {
                super(path, fileMask);
                this.type = type;
            }

            /**
             * Copy constructor: takes path and file mask through the getters, and the four string
             * fields directly.
             */
            public SdkComponentSource(@NonNull SdkComponentSource source) {
                super(source.getPath(), source.getFileMask());
                this.type = source.type;
                compiler = source.compiler;
                core = source.core;
                variant = source.variant;
            }

            SdkComponentSource(@NonNull String source, @NonNull String type) {
                super(source);
                this.type = type;
            }

            @NonNull
            public String getVariant() {
                return variant;
            }

            /**
             * Sets the variant of the source. A null variant is stored as an
             * empty string.
             */
            void setVariant(@Nullable String variant) {
                this.variant = UtilsText.safeString(variant);
            }

            /**
             *
             * @return Returns the compiler of the source.
             */
            @NonNull
            public String getCompiler() {
                return compiler;
            }

            void setCompiler(@Nullable String compiler) {
                // Handles null the same way as setVariant, which keeps getCompiler usable in the
                // isEmpty checks of getSources.
                this.compiler = UtilsText.safeString(compiler);
            }

            /**
             *
             * @return Returns the core for which the source is included. If
             *         core is not empty, the source is included only for the
             *         given core. If core is empty, it will be included for
             *         all cores.
             */
            @NonNull
            public String getCore() {
                return core;
            }

            void setCore(@Nullable String core) {
                // Same null handling for the core, which getSources compares with the device core.
                this.core = UtilsText.safeString(core);
            }

            @NonNull
            public String getType() {
                return type;
            }

            void setType(@NonNull String type) {
                this.type = type;
            }

            /**
             * Collects source settings. Path and file mask live in a working BaseSdkSource, so
             * setPath and setFileMask can change them before build().
             */
            public static class Builder {
                @NonNull
                private BaseSdkSource baseSource;
                private @NonNull String type;
                /**
                 * These stay null unless set; build() passes them through the source's setters,
                 * which turn null into the empty default.
                 */
                private @Nullable String variant;
                private @Nullable String compiler;
                private @Nullable String core;

                public Builder(@NonNull String path, @NonNull String mask, @NonNull String type) {
                    this.type = type;
                    this.baseSource = new BaseSdkSource(path, mask);
                }

                public Builder(@NonNull String source, @NonNull String type) {
                    this.type = type;
                    this.baseSource = new BaseSdkSource(source);
                }

                public @NonNull Builder setType(@NonNull String type) {
                    this.type = type;
                    return this;
                }

                public @NonNull Builder setPath(@NonNull String path) {
                    baseSource.setPath(path);
                    return this;
                }

                public @NonNull Builder setFileMask(@NonNull String fileMask) {
                    baseSource.setFileMask(fileMask);
                    return this;
                }

                public @NonNull Builder setVariant(@Nullable String variant) {
                    this.variant = variant;
                    return this;
                }

                public @NonNull Builder setCompiler(@Nullable String compiler) {
                    this.compiler = compiler;
                    return this;
                }

                public @NonNull Builder setCore(@Nullable String core) {
                    this.core = core;
                    return this;
                }

                public @NonNull SdkComponentSource build() {
                    // Reads the path and mask back from the working BaseSdkSource, so a builder
                    // made from a single source string yields whatever path and mask that object
                    // holds.
                    SdkComponentSource component = new SdkComponentSource(baseSource.getPath(),
                            baseSource.getFileMask(), type);
                    component.setCompiler(compiler);
                    component.setCore(core);
                    component.setVariant(variant);
                    return component;
                }
            }
        }
    }

    /**
     * Returns the apiVersion of the component of given type and name. If the
     * component is not found, null is returned.
     */
    @Nullable
    public String getSdkComponentApiVersion(@NonNull String type_name) {

        // type_name is the composite key type + "_" + name, not a bare name. Example: type
        // "linker" and name "linker" are found under "linker_linker".
        SdkComponentDescriptor component = sdkComponents.get(type_name);
        if (component != null) {
            return component.getApiVersion();
        }
        return null;
    }

    @NonNull
    public Set<String> getSdkComponentsIds() {
        // Returns the map's own key set, each key in the form type_name.
        return sdkComponents.keySet();
    }

    @Nullable
    public SdkComponentDescriptor getSdkComponentDescriptor(String type_name) {
        return sdkComponents.get(type_name);
    }

    void setSdkComponents(@NonNull Map<String, SdkComponentDescriptor> sdkComponents) {
        // Stores the given map as it is; Builder.build() passes it a fresh copy.
        this.sdkComponents = sdkComponents;
    }

    @Nullable
    public SdkComponentDescriptor getSdkLinkerComponentDescriptor() {
        final String componentName = "linker";
        final String componentType = "linker";
        // Both parts are "linker", so the lookup key becomes "linker_linker".
        return getSdkComponentDescriptor(componentName, componentType);
    }

    @Nullable
    public SdkComponentDescriptor getSdkComponentDescriptor(@NonNull String componentName,
                                                            @NonNull String componentType) {
        // Builds the same key as Builder.setSdkComponentSources: type "compiler" and name "gcc"
        // give "compiler_gcc".
        return getSdkComponentDescriptor(componentType + "_" + componentName);
    }

    /**
     * Returns all the component descriptors.
     * 
     * @return Returns an empty Collection if there are no components.
     */
    @NonNull
    public Collection<SdkComponentDescriptor> getAllSdkComponentDescriptors() {
        // Values of a HashMap come back in no fixed order.
        Collection<SdkComponentDescriptor> componentDescriptors = sdkComponents.values();

        assert componentDescriptors != null;
        return CollectionsUtils.unmodifiableCollection(componentDescriptors);
    }

    /**
     * Returns all the descriptors of components with the given name.
     * 
     * @return Returns an empty Collection if such a component is not found.
     */
    @NonNull
    public Collection<SdkComponentDescriptor> getSdkComponentDescriptorsByName(@NonNull String name) {
        Collection<SdkComponentDescriptor> componentDescriptors = new ArrayList<SdkComponentDescriptor>();

        // Matches on the component name only, so components of different types that share a name
        // are all returned.
        for (SdkComponentDescriptor componentDescriptor : sdkComponents.values()) {
            if (name.equals(componentDescriptor.getName())) {
                componentDescriptors.add(componentDescriptor);
            }
        }

        return componentDescriptors;
    }

    /**
     * Returns the first component descriptor with the given name.
     * 
     * @return Returns null if such a component is not found.
     */
    @Nullable
    public SdkComponentDescriptor getFirstSdkComponentDescriptorWithName(@NonNull String name) {
        Collection<SdkComponentDescriptor> componentDescriptors = sdkComponents.values();
        // The map is a HashMap, so when several types share the name, which one counts as first
        // does not follow insertion order.
        for (SdkComponentDescriptor componentDescriptor : componentDescriptors) {
            if (name.equals(componentDescriptor.getName())) {
                return componentDescriptor;
            }
        }

        return null;
    }

    /**
     * Collects components for SdkComponentsDescriptor. It can go on adding after build() without
     * changing descriptors already built.
     */
    public static class Builder {

        @NonNull
        private Map<String, SdkComponentDescriptor> sdkComponents = new HashMap<String, SdkComponentDescriptor>();

        public @NonNull Builder setSdkComponentSources(@NonNull String name, @NonNull String type,
                                                       @Nullable String apiVersion,
                                                       @NonNull Collection<SdkComponentDescriptor.SdkComponentSource> sources,
                                                       @Nullable SdkToolchainsDescriptor toolchains) {
            SdkComponentDescriptor componentDescriptor = new SdkComponentDescriptor(name, type, apiVersion, sources,
                    toolchains);
            // Putting a component under the same type and name again replaces the earlier one.
            sdkComponents.put(type + "_" + name, componentDescriptor);
            return this;
        }

        public @NonNull SdkComponentsDescriptor build() {
            SdkComponentsDescriptor result = new SdkComponentsDescriptor();
            // The built descriptor gets a copy of this builder's map, so entries added after
            // build() do not show up in it.
            result.setSdkComponents(new HashMap<String, SdkComponentDescriptor>(sdkComponents));
            return result;
        }

    }
}
