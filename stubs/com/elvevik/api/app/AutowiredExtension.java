// Stand-in for the host application.
package com.elvevik.api.app;

public @interface AutowiredExtension {
}
