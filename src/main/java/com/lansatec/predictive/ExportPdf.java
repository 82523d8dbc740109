/*
 * Renders a predictive-coverage report as an A4 PDF with iText, using the report data, fonts,
 * output writer and page helper held by the Export base class. createPdf registers a page-end
 * header/footer handler with a list of link titles, then adds a heatmap page and a router table
 * page. The heatmap page places the report's property icons and values, the scaled heatmap and
 * legend images, and optionally a line with an external images path. The router table gives one
 * row per router band, using the same mutable column descriptors for the header and for every data
 * cell.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.util.Log;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.ArrayList;

public class ExportPdf extends Export {

    /**
     * Log tag used when createPdf catches an exception.
     */
    private final String TAG = "*ExportPdf*";

    /**
     * Only passes the report and context to Export and lets its FileNotFoundException propagate.
     */
    public ExportPdf(Report report, Context context) throws FileNotFoundException {
        super(report, context);
    }

    /**
     * Builds a three-run caption: zone text in the regular font, a separator, then the project
     * name in the medium font and black. With nameBrandZakaz "Acme " the separator becomes " Acme:
     * ", so the caption reads "Zone Acme: Project"; with it null or empty it reads "Zone:
     * Project".
     */
    private Paragraph getCaption(String nameZone, String heatmapProjectName, String nameBrandZakaz) {
        String address = ": ";
        if (!Utils.isNullOrEmpty(nameBrandZakaz))
            address = " " + nameBrandZakaz.trim() + ": ";

        Paragraph paragraph = new Paragraph();
        paragraph.setTextAlignment(TextAlignment.LEFT);
        paragraph.setFontSize(16);
        Text textFirst = new Text(nameZone);
        textFirst.setFont(getFont())
                .setFontColor(Colors.DarkGray);
        paragraph.add(textFirst);

        Text textAddress = new Text(address);
        textAddress
                .setFont(getFont())
                .setFontColor(Colors.DarkGray);
        paragraph.add(textAddress);

        Text textSecond = new Text(heatmapProjectName);
        textSecond
                .setFont(getFontMedium())
                .setFontColor(Colors.Black);
        paragraph.add(textSecond);

        return paragraph;
    }

    /**
     * Adds a heatmap page with no sub-caption, no header entry and no link line.
     */
    protected void buildHeatmapPage(Document document, String pageCaption) throws MalformedURLException {
        buildHeatmapPage(document, pageCaption, "");
    }

    /**
     * Passes null header texts and links, so neither the destination nor the external images line
     * is added.
     */
    protected void buildHeatmapPage(Document document, String pageCaption, String subPageCaption) throws MalformedURLException {
        buildHeatmapPage(document, pageCaption, subPageCaption, null, null);
    }

    /**
     * When both lists are given, headerTexts gains an entry for this page and links supplies the
     * caption destination and the images path text. For a list ordered like the one createPdf
     * builds (project, zone, snapshot, predictive name), the destination is the predictive name
     * and the path suffix is the snapshot name.
     */
    protected void buildHeatmapPage(Document document, String pageCaption, String subPageCaption, ArrayList<HeaderText> headerTexts, ArrayList<StringTitle> links) throws MalformedURLException {
        // Margins are top, right, bottom, left; they are set before the new page is added so that
        // page uses them.
        document.setMargins(57, 28, 87, 57);
        addNewPage(document, document.getPdfDocument());

        if ((headerTexts != null) && (links != null)) {
            // Read after addNewPage, so the header entry records the number of the page just
            // created.
            int currentPageNumber = document.getPdfDocument().getNumberOfPages();
            headerTexts.add(new HeaderText(currentPageNumber, links));
        }

        // Short spacer that pushes the caption down from the top margin.
        document.add(new Paragraph("\n").setFontSize(16).setMultipliedLeading(0.6f));

        Paragraph paragraphCaption = getCaption(reportData.dataPredictive.nameCaption, pageCaption, subPageCaption).setMultipliedLeading(3.5f);
        // Requires at least two links; a list with only one entry gets no destination.
        if ((links != null) && (links.size() - 1 > 0))
            paragraphCaption.setDestination(links.get(links.size() - 1).linkText);
        document.add(paragraphCaption);

        // All images are loaded from files under directSave; a bad path makes ImageDataFactory
        // throw and the page build fails.
        Image getImageRed = new Image(ImageDataFactory.create(Paths.get(directSave, reportData.pathBadIcon).toString()))
                .scaleAbsolute(16, 16);

        Image getImageGreen = new Image(ImageDataFactory.create(Paths.get(directSave, reportData.pathGoodIcon).toString()))
                .scaleAbsolute(16, 16);

        Image getImageHeatmap = new Image(ImageDataFactory.create(Paths.get(directSave, reportData.pathHeatmapImage).toString()));

        Image getImageLegend = new Image(ImageDataFactory.create(Paths.get(directSave, reportData.pathLegend).toString()));

        Image getImageReportLinkIcon = new Image(ImageDataFactory.create(Paths.get(directSave, reportData.pathAdditionalInfoIcon).toString()))
                .scaleAbsolute(16, 16);

        // Single-column inner table stacking the property row, the heatmap and the legend.
        Table table = new Table(1);
        table.setWidth(UnitValue.createPercentValue(100));

        // Two columns per property, 22 pt for the icon and 217 pt for the text, so three
        // properties give six widths laid out side by side in one row.
        float[] widths = new float[reportData.properties.size() * 2];
        int count = 0;
        for (Report.Property property : reportData.properties) {
            widths[count++] = 22f;
            widths[count++] = 217f;
        }

        Table tableProperties = new Table(widths);
        // One property means 22 + 217 = 239 pt, so the table keeps that fixed width left-aligned
        // instead of stretching across the page.
        if (widths.length == 2) { // если только одно свойство
            tableProperties.setHorizontalAlignment(HorizontalAlignment.LEFT);
            tableProperties.setWidth(UnitValue.createPointValue(239f));
        } else {
            tableProperties.setWidth(UnitValue.createPercentValue(100));
        }

        // The red and green icon objects are shared by every property cell rather than created per
        // row.
        for (Report.Property property : reportData.properties) {
            Cell cell = new Cell();
            cell.setBorder(Border.NO_BORDER);
            cell.setPadding(0);
            // type 0 is shown with the "bad" icon, anything else with the "good" one
            cell.add(property.getType() == 0 ? getImageRed : getImageGreen);
            cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
            tableProperties.addCell(cell);

            Paragraph paragraph = new Paragraph();
            paragraph.setTextAlignment(TextAlignment.LEFT);
            // Value in medium 11 pt black, then a space, then the property name in regular 10 pt
            // gray.
            Text text = new Text(property.getValue());
            text.setFont(getFontMedium())
                    .setFontSize(11)
                    .setFontColor(Colors.Black);
            paragraph.add(text);

            paragraph.add(new Text(" "));
            text = new Text(property.getName());
            text.setFont(getFont())
                    .setFontSize(10)
                    .setFontColor(Colors.DarkGray);
            paragraph.add(text);

            cell = new Cell();
            cell.setPadding(0);
            cell.setBorder(Border.NO_BORDER);
            cell.add(paragraph);
            cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
            tableProperties.addCell(cell);
        }

        Cell cellProperties = new Cell();
        cellProperties.add(tableProperties);
        cellProperties.setBorder(Border.NO_BORDER);
        cellProperties.setPadding(0);
        cellProperties.setPaddingBottom(10f);
        table.addCell(cellProperties);

        // Shrinks only, keeping aspect ratio, to fit 478 by 390 pt. A 956 by 390 image gives scale
        // max(2, 1) = 2 and is fitted to 478 by 195; a 300 by 200 image gives a scale below 1 and
        // keeps its size.
        float scale = Math.max(getImageHeatmap.getImageWidth() / 478f, getImageHeatmap.getImageHeight() / 390f);
        if (1f < scale)
            getImageHeatmap.scaleToFit(getImageHeatmap.getImageWidth() / scale, getImageHeatmap.getImageHeight() / scale);

        Paragraph paragraph = new Paragraph();
        paragraph.add(getImageHeatmap);
        paragraph.setTextAlignment(TextAlignment.CENTER);
        Cell cell = new Cell();
        cell.add(paragraph);
        cell.setBorder(Border.NO_BORDER);
        cell.setPadding(0);
        cell.setPaddingBottom(8f);
        table.addCell(cell);

        // Fits the legend into 478 pt, the same width bound used for the heatmap.
        getImageLegend.scaleToFit(478f, 478f);
        paragraph = new Paragraph();
        paragraph.add(getImageLegend);
        paragraph.setTextAlignment(TextAlignment.CENTER);
        cell = new Cell();
        cell.add(paragraph);
        cell.setPadding(1f);
        // Thin dark gray frame around the legend on all four sides.
        cell.setBorderBottom(new SolidBorder(Colors.DarkGray, 0.5f));
        cell.setBorderLeft(new SolidBorder(Colors.DarkGray, 0.5f));
        cell.setBorderRight(new SolidBorder(Colors.DarkGray, 0.5f));
        cell.setBorderTop(new SolidBorder(Colors.DarkGray, 0.5f));
        cell.setBackgroundColor(Colors.Transparent);
        table.addCell(cell);

        // Wraps the whole inner table in a one-cell outer table with 16 pt padding and a light
        // gray frame, so the properties, heatmap and legend appear as one boxed block.
        cell = new Cell();
        cell.add(table);
        cell.setPadding(16f);
        cell.setBorderBottom(new SolidBorder(Colors.LightGray, 0.5f));
        cell.setBorderLeft(new SolidBorder(Colors.LightGray, 0.5f));
        cell.setBorderRight(new SolidBorder(Colors.LightGray, 0.5f));
        cell.setBorderTop(new SolidBorder(Colors.LightGray, 0.5f));
        cell.setBackgroundColor(Colors.Transparent);
        table = new Table(1);
        table.setWidth(UnitValue.createPercentValue(100));
        table.addCell(cell);

        document.add(table);

        if ((headerTexts != null) && (links != null)) {
            // Icon column of 18 pt beside a 492 pt text column.
            table = new Table(new float[]{18f, 492f});
            paragraph = new Paragraph();
            paragraph.add(reportData.VP_EXTERNAL_IMAGES).setFontSize(10).setFont(getFont()).setFontColor(Colors.DarkGray);
            String textLink = "";
            // Needs more than two links; otherwise the path is just "/Images/".
            if (links.size() > 2)
                textLink = links.get(links.size() - 2).text;
            Text text = new Text("/Images/" + textLink).setFont(getFontMedium()).setFontColor(Colors.DarkGray).setFontSize(10);
            paragraph.add(new Text(" ")).add(text);
            table.setWidth(UnitValue.createPercentValue(100));

            cell = new Cell();
            cell.add(getImageReportLinkIcon);
            cell.setBorder(Border.NO_BORDER);
            cell.setPadding(0);
            table.addCell(cell);

            cell = new Cell();
            cell.add(paragraph);
            cell.setBorder(Border.NO_BORDER);
            cell.setPadding(0);
            table.addCell(cell);

            // Blank line separating the boxed block from the images path line.
            document.add(new Paragraph("\n").setMultipliedLeading(1));
            document.add(table);
        }
    }

    /**
     * Column descriptor whose name, color, font size and left margin are changed in place before
     * each cell is built. Header cells are created before any row changes the descriptors, so
     * later setName calls do not alter them.
     */
    private class ColumnRouter {
        private boolean isCenter = false;
        private PdfFont font;
        private String name;
        private float width;
        private Color fontColor = Colors.DarkGray;
        private float fontSize = 9;
        private float marginLeft = 2f;

        public ColumnRouter(String name, float width) {
            this.name = name;
            this.width = width;
        }

        public ColumnRouter setName(String name) {
            this.name = name;
            return this;
        }

        public ColumnRouter setFont(PdfFont font) {
            this.font = font;
            return this;
        }

        public ColumnRouter setCenter(boolean center) {
            isCenter = center;
            return this;
        }

        public ColumnRouter setFontColor(Color fontColor) {
            this.fontColor = fontColor;
            return this;
        }

        public ColumnRouter setFontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public ColumnRouter setMarginLeft(float marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        /**
         * Uses the base regular font; the header row is built this way.
         */
        private Cell getCell() {
            return getCell(getFont());
        }

        /**
         * Builds a cell from the current state, so the caller must set the name and color first.
         * The leading of 2 and the bottom-only rule give each row its spacing and separator.
         */
        private Cell getCell(PdfFont font) {
            Cell cell = new Cell();
            Paragraph paragraph = new Paragraph(name);
            paragraph.setFont(font);
            paragraph.setFontColor(fontColor);
            paragraph.setFontSize(fontSize);
            paragraph.setMultipliedLeading(2f);
            paragraph.setMarginLeft(marginLeft);
            setStyleCellRouters(cell);
            cell.setPadding(0);
            cell.add(paragraph);
            return cell;
        }

        public float getWidth() {
            return width;
        }
    }

    /**
     * Only the bottom border is visible; the other sides are zero-width transparent.
     */
    private void setStyleCellRouters(Cell cell) {
        cell.setBorderBottom(new SolidBorder(Colors.LightGray, 0.5f));
        cell.setBorderLeft(new SolidBorder(Colors.Transparent, 0f));
        cell.setBorderRight(new SolidBorder(Colors.Transparent, 0f));
        cell.setBorderTop(new SolidBorder(Colors.Transparent, 0f));
    }

    /**
     * -1 disables band filtering, so every band is listed.
     */
    protected void buildTableRouters(Document document) {
        buildTableRouters(document, -1);
    }

    /**
     * Non-negative nThresholdLow keeps only bands whose band type equals it.
     */
    protected void buildTableRouters(Document document, int nThresholdLow) {
        addNewPage(document, document.getPdfDocument());

        ArrayList<ColumnRouter> strHeader = new ArrayList<>();
        // Widths total 510 and act as proportions of the full-width table.
        strHeader.add(new ColumnRouter("#", 60).setMarginLeft(6f));
        strHeader.add(new ColumnRouter(reportData.dataPredictive.routerNameCaption, 150));
        strHeader.add(new ColumnRouter(reportData.dataPredictive.channelCaption, 72));
        strHeader.add(new ColumnRouter(reportData.dataPredictive.PHYCaption, 71));
        strHeader.add(new ColumnRouter(reportData.dataPredictive.maxValueColumnCaption, 84));
        strHeader.add(new ColumnRouter(reportData.dataPredictive.vendorCaption, 73));

        float[] columnWidths = new float[strHeader.size()];
        for (int nCol = 0; nCol < strHeader.size(); nCol++)
            columnWidths[nCol] = strHeader.get(nCol).getWidth();

        Table table1 = new Table(columnWidths);
        table1.setHorizontalAlignment(HorizontalAlignment.CENTER);
        table1.setWidth(UnitValue.createPercentValue(100));
        // Header cells are repeated by iText on each page the table spans; the 45 pt minimum
        // height with bottom alignment keeps the captions on the rule.
        for (int nCol = 0; nCol < strHeader.size(); nCol++)
            table1.addHeaderCell(strHeader.get(nCol).getCell().setMinHeight(45.0f).setVerticalAlignment(VerticalAlignment.BOTTOM));

        // Numbers only the rows actually emitted, so skipped bands leave no gaps in the numbering.
        int nRow = 1;
        PdfFont curFont;
        Color color;
        String text;

        for (Router router : reportData.routers) {
            // Looks up the router's model by id; with no match every band of that router is
            // skipped.
            RouterData.Model modelItem = reportData.modelRouters.stream().filter(model -> model.Id == router.getModelId()).findAny().orElse(null);

            for (Router.Band band : router.getBands()) {
                // Null bands and, when filtering, bands of another type add no row and no number.
                if ((null == band) || ((-1 != nThresholdLow) && (band.getTypeBand() != nThresholdLow))) {
                    continue;
                }

                if (null == modelItem) {
                    continue;
                }

                // Each data row defaults to the regular font and DarkGray27; the name and power
                // columns switch to the medium font in black.
                for (int i = 0; i < strHeader.size(); i++) {
                    text = "";
                    curFont = getFont();
                    color = Colors.DarkGray27;

                    switch (i) {
                        case 0:
                            text = Integer.toString(nRow);
                            break;
                        case 1:
                            text = modelItem.Name;
                            curFont = getFontMedium();
                            color = Colors.Black;
                            break;
                        case 2:
                            text = Integer.toString(band.getChannel());
                            break;
                        case 3:
                            text = band.getMode();
                            break;
                        case 4:
                            // project types 6 and 1 show a fixed value instead of the model power
                            if ((reportData.dataPredictive.type == 6) || (reportData.dataPredictive.type == 1)) {
                                text = "68 dBm";
                            } else {
                                // The rounded power is cast to int, so a value rounded to 20.0
                                // prints as "20 dBm".
                                text = (int) GeometryUtils.roundToFloat(modelItem.Power, 0) + " dBm";
                            }
                            curFont = getFontMedium();
                            color = Colors.Black;
                            break;
                        case 5:
                            // vendor is the first word of the model name
                            int index = modelItem.Name.indexOf(" ");
                            // "Acme X1" gives "Acme"; a name without a space is used whole.
                            text = index >= 0 ? modelItem.Name.substring(0, index) : modelItem.Name;
                            break;
                    }

                    // Mutates the shared descriptor, then builds the cell with this row's font,
                    // with a 30 pt minimum height and middle alignment.
                    strHeader.get(i).setName(text).setFontColor(color);
                    Cell cell = strHeader.get(i).getCell(curFont).setMinHeight(30f).setVerticalAlignment(VerticalAlignment.MIDDLE);
                    cell.setFontColor(color);
                    table1.addCell(cell);
                }
                nRow++;
            }
        }
        document.add(table1);
    }

    @Override
    public boolean createPdf() {
        // Without a writer nothing is built and false is returned.
        if ((writerPdf == null))
            return false;

        boolean bOk = false;
        Document document = null;
        try {
            PdfDocument pdfDocument = new PdfDocument(writerPdf);

            // Link titles in order: project name, first zone, that zone's first snapshot, then the
            // predictive name; the zone and snapshot entries are added only when present.
            ArrayList<StringTitle> links = new ArrayList<>();
            links.add(new StringTitle(reportData.heatmapProjectName, reportData.heatmapProjectName));
            if (reportData.arrZone.size() > 0) {
                Zone zone = reportData.arrZone.get(0);
                links.add(new StringTitle(zone != null ? zone.nameZone : "", zone != null ? zone.nameZone : ""));
                if (zone.arrSnapshot.size() > 0) {
                    Snapshot snapshot = zone.arrSnapshot.get(0);
                    links.add(new StringTitle(snapshot != null ? snapshot.getName() : "", snapshot != null ? snapshot.getName() : ""));
                }
            }
            links.add(new StringTitle(reportData.dataPredictive.name, reportData.dataPredictive.name));

            ArrayList<HeaderText> headerTexts = new ArrayList<>();
            // Page 0 entry that gives the handler the default link titles before any page-specific
            // entry exists.
            headerTexts.add(new HeaderText(0, links));
            // Registered before pages are added so every page ends with the header and footer
            // drawn.
            pdfDocument.addEventHandler("EndPdfPage", new HeaderAndFooterHandler(headerTexts));

            document = new Document(pdfDocument, new PageSize(PageSize.A4));

            // The heatmap page is built first and the router table follows on the next page.
            buildHeatmapPage(document, reportData.dataPredictive.name);

            buildTableRouters(document);

            bOk = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (document != null)
                document.close();
        }

        // The writer is closed after the document on both success and failure; a close error is
        // only printed.
        try {
            writerPdf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bOk;
    }
}
