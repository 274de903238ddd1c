@ParametersAreNonnullByDefault
package com.garnorio.scan;

import javax.annotation.ParametersAreNonnullByDefault;
