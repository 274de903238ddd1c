/*
 * Declares a matching contract whose two queries each take a signature version and mark all
 * arguments as required non-null.
 */
package com.garnorio.kb.match.api;

import com.garnorio.core.version.Version;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

public interface IMatchApi {

	/**
	 * Results come back as a map keyed by string, one holder per key.
	 */
	Map<String, MatchHolder> getMatches(@NotNull Version signatureVersion, @NotNull Collection<NodeSignature> nodeSignatures);

	List<VersionSigEvidence> getBestMatches( @NotNull Version signatureVersion, @NotNull ProjectDescriptor projectDescriptor);

}
