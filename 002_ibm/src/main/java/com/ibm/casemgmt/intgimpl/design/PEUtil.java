package com.ibm.casemgmt.intgimpl.design;

import com.ibm.casemgmt.api.admin.define.properties.PropertyType;

import filenet.vw.api.VWException;
import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWQueueDefinition;

public final class PEUtil {

    private PEUtil() {
    }
    
    /**
     * Retrieves existing field definition or creates new one if doesn't already exist.
     * 
     * @param fieldName The name of the field definition.
     * @param queueDef The queue to get or create the field on.
     * @param nType The type of field to get or create.
     * @return The existing or newly created field definition.
     */
    public static VWExposedFieldDefinition getExistingOrCreateNewFieldDefinition(String fieldName,
            VWQueueDefinition queueDef, int nType) {
        try {
            // An existing field is returned as found; its type and length are not compared with
            // nType.
            VWExposedFieldDefinition fieldDef = queueDef.getField(fieldName);
            if (fieldDef == null) {
                // The length is 50 only for code 2, which getPEFieldType returns for STRING. Every
                // other type is created with length 0.
                int nLength;
                // string fields get a fixed length, other types none
                if ( nType == 2) {
                    nLength = 50;
                    fieldDef = queueDef.createFieldDefinition(fieldName, nType, nLength);
                }
                else {
                    nLength = 0;
                    fieldDef = queueDef.createFieldDefinition(fieldName, nType, nLength);
                }
            }
            return fieldDef;
        }
        catch(VWException vwe) {
            // VWException is wrapped in an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(vwe);
        }
    }

    public static int getPEFieldType(PropertyType propType) {
        int nType;

        // Only these five property types have a field code. Any other value throws
        // IllegalStateException without a message, and a null propType throws NullPointerException
        // from the switch.
        switch (propType) {
        case BOOLEAN:
            nType = 4;
            break;
        case DATETIME:
            nType = 16;
            break;
        case FLOAT:
            nType = 8;
            break;
        case INTEGER:
            nType = 1;
            break;
        case STRING:
            nType = 2;
            break;
        default:
            throw new IllegalStateException();
        }
        return nType;
    }
}
