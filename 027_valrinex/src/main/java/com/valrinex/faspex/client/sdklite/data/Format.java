/*
 * Lists three output formats: JSON, XML and plain text.
 */
package com.valrinex.faspex.client.sdklite.data;

public enum  Format {
    FormatJson,
    FormatXml,

    FormatPlain
}
