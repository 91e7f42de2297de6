// Stand-in for the host application.
package com.elvevik.plugins.features;

public interface LicenseConfigurationService {
}
