package com.lorridor.core.kpsdk.preferences;

import com.lorridor.core.IPExProjectExtender;
import com.lorridor.core.IPExProjectExtenderFactory;
import com.lorridor.core.PEinterface.IPEProject;

/**
 * Factory class for the project extender for KPSDK.
 */
public class ExtenderFactorySDK implements IPExProjectExtenderFactory {
    /** @internal */
    @Override
    public IPExProjectExtender createProjectExtender(IPEProject p) {
        // Builds a fresh extender on every call, tied to the given project; none is cached.
        return new PEProjectExtenderSDK(p);
    }
}
