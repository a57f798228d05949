/*
 * Holds one device's data: its full name, an optional short name and core, its package names and
 * an FPU flag. SdkDeviceDescriptor.Builder gathers the values, and build() passes them through the
 * package-private constructor and setters. The core is what SdkComponentDescriptor.getSources
 * compares against each source's core.
 */
package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable, Builder-ed class containing information about one device
 * (processor) supported by the SDK.
 */
public class SdkDeviceDescriptor {
    @NonNull
    private String fullName;
    @Nullable
    private String name;
    @Nullable
    private String core;
    /**
     * Set to an empty list by the constructor; the Builder replaces it at build().
     */
    @NonNull
    private List<String> packageNames;
    private boolean floatingPointUnit;

    SdkDeviceDescriptor(@NonNull String fullName) {
        this.fullName = fullName;
        packageNames = new ArrayList<String>();
    }

    @NonNull
    public String getFullName() {
        return fullName;
    }

    void setFullName(@NonNull String fullName) {
        this.fullName = fullName;
    }

    /**
     * Shortened name of the device, without any additional suffixes. May return
     * null if the value is not set.
     */
    @Nullable
    public String getName() {
        return name;
    }

    void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getCore() {
        return core;
    }

    void setCore(@Nullable String core) {
        this.core = core;
    }

    @NonNull
    public List<String> getPackageNames() {
        // Wraps the stored list with CollectionsUtils.unmodifiableList on each call.
        return CollectionsUtils.unmodifiableList(packageNames);
    }

    void setPackageNames(@NonNull List<String> packageNames) {
        this.packageNames = packageNames;
    }

    public boolean hasFPU() {
        return floatingPointUnit;
    }

    void setFPU(boolean FPU) {
        floatingPointUnit = FPU;
    }
    
    /**
     * Defaults: no name or core, an empty package list and no FPU.
     */
    public static class Builder {
        @NonNull
        private String fullName;
        @Nullable
        private String name;
        @Nullable
        private String core;
        @NonNull
        private List<String> packageNames = new ArrayList<String>();
        private boolean floatingPointUnit;

        @NonNull
        public Builder(@NonNull String fullName) {
            this.fullName = fullName;
        }

        public @NonNull Builder setCore(@Nullable String core) {
            this.core = core;
            return this;
        }
        public @NonNull Builder setFullName(@NonNull String fullName) {
            this.fullName = fullName;
            return this;
        }
        public @NonNull Builder setName(@Nullable String name) {
            this.name = name;
            return this;
         }

        public @NonNull Builder setPackageNames(@NonNull List<String> packageNames) {
            // Keeps the caller's list itself. build() hands that same list to the device, so
            // changes made to it afterwards show in the device.
            this.packageNames = packageNames;
            return this;
        }
        
        public @NonNull Builder setFPU(boolean FPU) {
            floatingPointUnit = FPU;
            return this;
        }
        public @NonNull SdkDeviceDescriptor build() {
            // Each build() makes a new device from the current builder values; devices built from
            // one builder share its package list.
            SdkDeviceDescriptor result = new SdkDeviceDescriptor(fullName);
            result.setCore(core);
            result.setName(name);
            result.setPackageNames(packageNames);
            result.setFPU(floatingPointUnit);
            return result;
                    
        }
        
    }
}
