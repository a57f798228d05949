package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists information about devices supported by the SDK. Contains list of
 * descriptors for each individual SDK device.
 */
public class SdkDevicesDescriptor {
    /**
     * Keyed by full name. Adding a device whose full name is already present replaces the earlier
     * descriptor.
     */
    @NonNull
    private Map<String, SdkDeviceDescriptor> sdkDeviceDescriptors = new HashMap<String, SdkDeviceDescriptor>();

    SdkDevicesDescriptor() {
    }

    void addSdkDeviceDescriptor(@NonNull SdkDeviceDescriptor sdkDeviceDescriptor) {
        // Same replace-on-duplicate rule as in the builder.
        sdkDeviceDescriptors.put(sdkDeviceDescriptor.getFullName(), sdkDeviceDescriptor);
    }

    /**
     * Returns description of all supported devices.
     * 
     * @return Returns non-null collection of sdk device descriptors. If no
     *         sdkDeviceDescriptors is found, an empty list is returned.
     */
    @NonNull
    public Collection<SdkDeviceDescriptor> getSdkDeviceDescriptors() {
        Collection<SdkDeviceDescriptor> result = sdkDeviceDescriptors.values();
        if (result == null) {
            result = new ArrayList<SdkDeviceDescriptor>(0);
        }
        return CollectionsUtils.unmodifiableCollection(result);
    }

    /**
     * Finds descriptor for a particular device.
     * 
     * @param deviceFullName
     *            Full name of the device.
     * @return Returns description of an SDK device supporting processor with
     *         name deviceFullName. Returns null if device descriptor was not
     *         found.
     */
    @Nullable
    public SdkDeviceDescriptor getSdkDeviceDescriptor(@NonNull String deviceFullName) {
        // An exact, case-sensitive match on the full name.
        return sdkDeviceDescriptors.get(deviceFullName);
    }

    /**
     * Returns names of all supported devices.
     * 
     * @return Returns non-null set of sdk device names. If no sdkDeviceNames is
     *         found, an empty set is returned.
     */
    @NonNull
    public Set<String> getSdkDeviceFullNames() {
        Set<String> result = sdkDeviceDescriptors.keySet();
        if (result == null) {
            result = new HashSet<String>(0);
        }
        return CollectionsUtils.unmodifiableSet(result);
    }
    /**
     * Searches all device descriptors for a device by its package name.
     *
     * @return Returns the descriptor of the device with the given package name.
     * Returns null if no device descriptor was found.
     */
    @Nullable
    public SdkDeviceDescriptor getSdkDeviceDescriptorByPackageName(@NonNull String packageName) {
        // Returns the first device whose package list contains packageName, using equals. If
        // several devices list the same package, the one returned depends on HashMap iteration
        // order.
        for (SdkDeviceDescriptor device : getSdkDeviceDescriptors()) {
            List<String> packageNames = device.getPackageNames();

            if (packageNames.contains(packageName)) {
                return device;
            }

        }
        return null;
    }

    void setSdkDeviceDescriptors(@NonNull Map<String, SdkDeviceDescriptor> sdkDeviceList) {
        this.sdkDeviceDescriptors = sdkDeviceList;
    }

    public static class Builder {
        @NonNull
        private Map<String, SdkDeviceDescriptor> sdkDeviceDescriptors = new HashMap<String, SdkDeviceDescriptor>();

        public @NonNull Builder addSdkDeviceDescriptor(@NonNull SdkDeviceDescriptor sdkDeviceDescriptor) {
            sdkDeviceDescriptors.put(sdkDeviceDescriptor.getFullName(), sdkDeviceDescriptor);
            return this;
        }

        public @NonNull SdkDevicesDescriptor build() {
            SdkDevicesDescriptor result = new SdkDevicesDescriptor();
            // The built descriptor shares this builder's map, so devices added after build() also
            // show up in it.
            result.setSdkDeviceDescriptors(sdkDeviceDescriptors);
            return result;
        }

    }

}
