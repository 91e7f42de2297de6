// Stand-in for the host application.
package com.elvevik.api.template;

public record ObjectTemplate(String resourceKey, String template) {
}
