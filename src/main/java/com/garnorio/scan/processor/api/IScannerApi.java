/*
 * Declares the scan operations offered to callers: create a scan from a container, fetch one or
 * many by UUID, delete, list all, and page scans by owner entity key token. Spring Security's
 * @Secured gates the read methods on PERMISSION_SCAN_READ, and javax.validation constraints mark
 * parameters as non-null.
 */
package com.garnorio.scan.processor.api;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.security.registration.api.SecuredFeature;
import com.garnorio.core.validation.constraint.NoNullElement;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

public interface IScannerApi {

	@SecuredFeature(features = { "ISCAN" })
	public Scan create(@NotNull ScanContainer container);

	@Secured({ "PERMISSION_SCAN_READ" })
	public Optional<Scan> get(@NotNull UUID id);

	public void deleteScan(@NotNull UUID id);

	@Secured({ "PERMISSION_SCAN_READ" })
	public List<Scan> findAll();

	@Secured({ "PERMISSION_SCAN_READ" })
	public Map<UUID, Scan> findByIds(@NotNull @NoNullElement List<UUID> ids);

	@Secured({ "PERMISSION_SCAN_READ" })
	public Page<Scan> findByOwnerEntityKeyToken(@NotNull PageRequest pageRequest,
			@NotNull String ownerEntityKeyToken);
}
