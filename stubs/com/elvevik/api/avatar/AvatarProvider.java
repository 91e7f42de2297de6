// Stand-in for the host application.
package com.elvevik.api.avatar;

import java.util.Optional;

import org.pf4j.ExtensionPoint;

public interface AvatarProvider extends ExtensionPoint {

	Optional<Avatar> find(AvatarRequest request);

	int avatarWeight();
}
