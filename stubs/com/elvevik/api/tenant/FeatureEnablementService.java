// Stand-in for the host application.
package com.elvevik.api.tenant;

public interface FeatureEnablementService {
}
