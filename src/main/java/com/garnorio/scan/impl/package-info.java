/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.scan.impl;

import javax.annotation.ParametersAreNonnullByDefault;
