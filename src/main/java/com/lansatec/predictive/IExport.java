/*
 * Contract for producing a PDF and providing three font file paths.
 */
package com.lansatec.predictive;

public interface IExport {
    boolean createPdf();

    String getFontPath();

    String getFontBoldPath();

    String getFontMediumPath();
}
