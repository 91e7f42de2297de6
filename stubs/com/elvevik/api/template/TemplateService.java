// Stand-in for the host application.
package com.elvevik.api.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class TemplateService {

	public ObjectTemplate get(String resourceKey) {
		try(InputStream in = getClass().getResourceAsStream("/templates/" + resourceKey + ".json")) {
			return new ObjectTemplate(resourceKey, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
