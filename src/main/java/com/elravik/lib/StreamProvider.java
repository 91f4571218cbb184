package com.elravik.lib;

import androidx.core.content.FileProvider;

/**
 * Serves the screenshots that {@link ShareLib} shares in mode 4, under the authority
 * "&lt;package&gt;.stream_provider"; a subclass so that it is declared beside the file provider.
 */
public class StreamProvider extends FileProvider {
}
