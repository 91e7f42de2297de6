// Stand-in for the host application.
package com.elvevik.api.events;

public class ObjectEvent {
}
