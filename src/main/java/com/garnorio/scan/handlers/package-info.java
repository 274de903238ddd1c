/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.scan.handlers;

import javax.annotation.ParametersAreNonnullByDefault;
