package com.dravivo.mlkit.model.mlmappings;

/**
 * Each constant carries a display string matching its name in CamelCase, e.g. INTEGER8TENSOR gives
 * "Integer8Tensor".
 */
public enum ModelTensorType {
    // integer 8 tensor type
    INTEGER8TENSOR("Integer8Tensor"),

    // integer 16 tensor type
    INTEGER16TENSOR("Integer16Tensor"),

    // integer 32 tensor type
    INTEGER32TENSOR("Integer32Tensor"),

    // integer 64 tensor type
    INTEGER64TENSOR("Integer64Tensor"),

    // float 32 tensor type
    FLOAT32TENSOR("Float32Tensor"),

    // float 64 tensor type
    FLOAT64TENSOR("Float64Tensor"),

    // string tensor type
    STRINGTENSOR("StringTensor"),

    // boolean type
    BOOLEANTENSOR("BooleanTensor"),

    // unknown type
    UNKNOWNTENSOR("UnknownTensor");

    private String stringValue;
    
    private ModelTensorType(String stringValue) {
    	  this.stringValue = stringValue;
    }

    /**
     * Returns that string, which differs from name() and toString(); both give the upper-case
     * constant name.
     */
    public String stringValue() {
        return stringValue;
    }
    
}
