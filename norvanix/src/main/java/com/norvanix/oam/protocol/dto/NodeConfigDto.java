package com.norvanix.oam.protocol.dto;

import java.io.Serializable;

/**
 * Node config carried in {@link com.norvanix.oam.protocol.resource.HeaderResource}.
 */
public class NodeConfigDto implements Serializable {

    /**
     * Fixed serial version; change it whenever the serialized form changes.
     */
    private static final long serialVersionUID = 1L;
}
