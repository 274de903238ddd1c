/*
 * Logs a user in through a server's form login endpoint and reports the outcome as a boolean. The
 * constructor fixes the scheme, host, port and context path once. Each authenticate call builds
 * the endpoint URL from them, posts the credentials through the supplied RestTemplate, and sorts
 * the outcome into true, false or a ScanCliException.
 */
package com.garnorio.scan.cli.authentication.client;

import com.garnorio.core.rest.exception.RestException;
import com.garnorio.scan.api.util.ContextPathUtil;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.exception.ScanCliException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class AuthRestClient implements IAuthApi {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RestOperations restTemplate;

    private final String host;

    private final int port;

    private final String context;

    private final String scheme;

    public AuthRestClient(final String scheme, final String host, final Integer port,
            @Nullable final String context, final RestTemplate restTemplate) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.context = ContextPathUtil.fixUpContextPath(context);
        this.restTemplate = restTemplate;
    }

    @Override
    public boolean authenticate(final String username, final String password) {
        logger.debug("authenticate {}...", username);

        String url = null;
        try {
            url = String.format("%s://%s:%s%s/j_spring_security_check", scheme, host, port, context);

            final MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("j_username", username);
            form.add("j_password", password);
            // Only the username is logged, never the password. Only 204 No Content counts as a
            // successful login; any other status that comes back without an exception yields
            // false.
            final ResponseEntity<String> result = restTemplate.postForEntity(url, form, String.class);
            if (!HttpStatus.NO_CONTENT.equals(result.getStatusCode())) {
                return false;
            }

            return true;
        } catch (final RestException e) {
            logger.debug("authentication exception url:{}, exception:", url, e);
            if (HttpStatus.UNAUTHORIZED.equals(e.getHttpStatus())) {
                return false;
            } else {
                throw new ScanCliException(e);
            }
        } catch (final HttpClientErrorException e) {
            logger.debug("authentication exception url:{}, exception:", url, e);
            return false;
        } catch (final ResourceAccessException e) {
            logger.info("ResourceAccessException exception url:{}, exception:", url, e);
            throw new ScanCliException(e);
        }
    }
}
