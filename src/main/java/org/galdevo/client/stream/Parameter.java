package org.galdevo.client.stream;

import org.galdevo.VoltType;

/**
 * One parameter of the target procedure: its zero-based position, type and name.
 */
class Parameter {

    /**
     * No parameter: what a procedure has as partition key until one is found.
     */
    static final Parameter NONE = new Parameter(-1, null, null);

    private final int position;
    private final VoltType type;
    private final String name;

    Parameter(int position, VoltType type, String name) {
        this.position = position;
        this.type = type;
        this.name = name;
    }

    int getPosition() {
        return position;
    }

    VoltType getType() {
        return type;
    }

    String getName() {
        return name;
    }
}
