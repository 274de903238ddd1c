package com.garnorio.core.entitykey.entitytype;

/**
 * Each entity is classified according to its entity type code in order to allow
 * the {@link EntityKey} to identify the entity as a unique element within the
 * system.
 *
 * <p>
 * Entity type codes must not use the numbers 0-9, lowercase characters, or
 * punctuation.
 *
 */
public final class EntityTypes {

    /**
     * This class only holds code constants and is never instantiated. Every code here is exactly
     * two uppercase letters, and no two share a value. A new code must keep both, or two entity
     * kinds would be classified the same way. Field names do not spell their codes:
     * FILE_ADJUSTMENT_TYPE is "CO" and RELEASE_TYPE is "RL". So check for a free code by value,
     * not by name. Reversed pairs are distinct codes, as with "SE" for SCAN_VERSION_SIG_EVIDENCE
     * and "ES" for EVENT_SUBSCRIBER_TYPE.
     */
    private EntityTypes() {
    }

    /**
     * An audit event entity.
     */
    public static final String AUDIT_EVENT = "AE";

    /**
     * Attachment type entity
     */
    public static final String ATTACHMENT_TYPE = "AT";

    /**
     * A possible attribute
     */
    public static final String ATTRIBUTE_DEFINITION_TYPE = "AD";

    /**
     * An attribute group
     */
    public static final String ATTRIBUTE_GROUP_TYPE = "AG";

    /**
     * A BOM match entry for a code location
     */
    public static final String CODE_LOCATION_BOM_MATCH_TYPE = "BE";

    /**
     * A code location which the codes are scanned in
     */
    public static final String CODE_LOCATION_TYPE = "CL";

    /**
     * A code set.
     */
    public static final String CODE_SET_TYPE = "CS";

    /**
     * A file adjustment
     */
    public static final String FILE_ADJUSTMENT_TYPE = "CO";

    /**
     * A component adjustment
     */
    public static final String COMPONENT_ADJUSTMENT_TYPE = "EA";

    /**
     * A master project
     */
    public static final String PROJECT_TYPE = "PJ";

    /**
     * A group of projects
     */
    public static final String PROJECT_GROUP_TYPE = "PG";

    /**
     * A rule in the rule engine.
     */
    public static final String POLICY_RULE_TYPE = "PR";

    /**
     * A specific release of a project version
     */
    public static final String RELEASE_TYPE = "RL";

    /**
     * Review type entity
     */
    public static final String REVIEW_TYPE = "RV";

    /**
     * Role Type Entity
     */
    public static final String ROLE_TYPE = "RO";

    /**
     * Role Assignment Entity
     */
    public static final String ROLE_ASSIGNMENT_TYPE = "RA";

    /**
     * A repository entity.
     */
    public static final String REPOSITORY_TYPE = "RP";

    /**
     * A scan entity.
     */
    public static final String SCAN_TYPE = "SN";

    /**
     * A tag tagging type
     */
    public static final String TAG_TAGGING_TYPE = "TT";

    /**
     * A user datastore entity
     */
    public static final String USER_DATASTORE_TYPE = "UD";

    /**
     * A user entity
     */
    public static final String USER_TYPE = "UR";

    /**
     * A user group entity
     */
    public static final String USER_GROUP_TYPE = "UG";

    /**
     * An OAuth client entity.
     */
    public static final String OAUTH_CLIENT_TYPE = "OC";

    /**
     * An external extension entity
     */
    public static final String EXTERNAL_EXTENSION = "EE";

    /**
     * A URL link entity
     */
    public static final String URL_LINK_TYPE = "UL";

    /**
     * A commit analysis entity.
     */
    public static final String COMMIT_ANALYSIS_TYPE = "CA";

    /**
     * A language entity
     */
    public static final String LANGUAGE_TYPE = "LN";

    /**
     * A person entity
     */
    public static final String PERSON_TYPE = "PE";

    /**
     * A repository clone entity.
     */
    public static final String REPOSITORY_CLONE_TYPE = "RC";

    /**
     * A code location source entity
     */
    public static final String CODE_LOCATION_SOURCE_TYPE = "LS";

    /**
     * A report entity
     */
    public static final String REPORT_TYPE = "RE";

    /**
     * A tag from SCM
     */
    public static final String SCM_TAG_TYPE = "TG";

    /**
     * A scan match group entity.
     */
    public static final String SCAN_MATCH_GROUP_TYPE = "SM";

    /**
     * A scan match node entity.
     */
    public static final String SCAN_MATCH_NODE_TYPE = "ST";

    /**
     * A scan version signature evidence entity.
     */
    public static final String SCAN_VERSION_SIG_EVIDENCE = "SE";

    /**
     * A code snippet entity
     */
    public static final String SNIPPET_TYPE = "SP";

    /**
     * The license entity type.
     *
     */
    public static final String LICENSE_TYPE = "LI";

    /**
     * A code location index state entity.
     */
    public static final String CODE_LOCATION_INDEX_STATE_TYPE = "IS";

    /**
     * An event entity.
     */
    public static final String EVENT_TYPE = "ET";

    /**
     * An event subscription entity.
     */
    public static final String EVENT_SUBSCRIPTION_TYPE = "SS";

    /**
     * An event subscriber entity.
     */
    public static final String EVENT_SUBSCRIBER_TYPE = "ES";

    /**
     * A Linked Data entity.
     */
    public static final String LINKED_DATA_TYPE = "LD";

}
