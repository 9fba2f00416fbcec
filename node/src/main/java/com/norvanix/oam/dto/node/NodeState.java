package com.norvanix.oam.dto.node;

/**
 * Declaration order fixes ordinal() and compareTo results for these states.
 */
public enum NodeState {
    LICENSE_REQUIRED,
    UNAUTHORIZED, // authorization has not passed yet
    AUTHORIZED;
}
