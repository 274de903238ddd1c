/*
 * Declares a named command that configures a ConfigBuilder and returns a builder.
 */
package com.garnorio.scan.spi;

import com.garnorio.scan.ConfigBuilder;

public interface ScanCommand {
    String name();

    ConfigBuilder configure(ConfigBuilder assetConfigBuilder);
}
