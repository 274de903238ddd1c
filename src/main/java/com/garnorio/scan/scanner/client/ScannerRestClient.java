/*
 * Implements the scan API over HTTP by delegating to two RestResourceClient instances built once
 * in the constructor. One is rooted at the scans collection with a per-scan relative path, and the
 * other at the owner-entity path. create and get go through the first, and paging by owner goes
 * through the second. The other three operations throw UnsupportedOperationException.
 */
package com.garnorio.scan.scanner.client;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.rest.client.RestResourceClient;
import com.garnorio.core.rest.client.RestResourcePathBuilder;
import com.garnorio.scan.processor.api.IScannerApi;
import com.garnorio.scan.processor.api.Scan;
import com.garnorio.scan.processor.api.ScanContainer;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.client.RestOperations;

public class ScannerRestClient implements IScannerApi {

	private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

	private static final String SCAN_OWNER_ENTITY_SERVICE_PATH = "/api/v1/scans/ownerEntityKeyToken/{ownerEntityKeyToken}";

	private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

	private final RestResourceClient<Scan> scanClient;

	private final RestResourceClient<Scan> scanByOwnerEntityKeyToken;

	/**
	 * Default context path.
	 */
	public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort,
			final RestOperations restTemplate) {
		// Passes a null context, so both resource paths start directly at /api/v1/scans.
		this(scheme, serviceHost, servicePort, null, restTemplate);
	}

	public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort,
			final String context, final RestOperations restTemplate) {
		// A null context adds no prefix; otherwise context "scan" yields the base path
		// "/scan/api/v1/scans".
		final String contextPath = context == null ? "" : "/" + context;
		scanClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SERVICE_PATH,
				SINGLE_SCAN_RELATIVE_PATH, restTemplate, Scan.class);
		// This client gets no single-resource relative path because the shown code uses it just
		// for paged lookups in findByOwnerEntityKeyToken.
		scanByOwnerEntityKeyToken = new RestResourceClient<>(scheme, serviceHost, servicePort,
				contextPath + SCAN_OWNER_ENTITY_SERVICE_PATH, null, restTemplate, Scan.class);
	}

	@Override
	public Scan create(final ScanContainer scanContainer) {
		return scanClient.post(null, scanContainer);
	}

	@Override
	public Optional<Scan> get(final UUID scanId) {
		return scanClient.getOptional(null, scanId);
	}

	@Override
	public Page<Scan> findByOwnerEntityKeyToken(final PageRequest pageRequest, final String ownerEntityKeyToken) {
		// The builder is made from pageRequest and handed to getPage together with the owner
		// token.
		final RestResourcePathBuilder builder = RestResourcePathBuilder.instance(pageRequest);
		return scanByOwnerEntityKeyToken.getPage(builder, ownerEntityKeyToken);
	}

	@Override
	public void deleteScan(final UUID id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Scan> findAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<UUID, Scan> findByIds(final List<UUID> ids) {
		throw new UnsupportedOperationException();
	}
}
