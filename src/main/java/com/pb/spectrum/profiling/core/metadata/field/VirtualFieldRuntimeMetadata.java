package com.pb.spectrum.profiling.core.metadata.field;

import java.util.List;

/**
 * Runtime metadata of a virtual field made by a table rule, with the input fields it is made from.
 */
public class VirtualFieldRuntimeMetadata extends FieldRuntimeMetadata {

    private List<String> inputFields;

    /**
     * The fields the virtual field is computed from. Null until set.
     */
    public List<String> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<String> inputFields) {
        this.inputFields = inputFields;
    }
}
