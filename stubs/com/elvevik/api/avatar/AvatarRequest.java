// Stand-in for the host application.
package com.elvevik.api.avatar;

import java.util.Optional;

import com.elvevik.api.user.User;

public record AvatarRequest(Optional<User> user) {
}
