/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.scan.attribute;

import javax.annotation.ParametersAreNonnullByDefault;
