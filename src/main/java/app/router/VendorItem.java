/*
 * Represents one row of the vendor list, either a vendor or a header label, with an optional model
 * id where -1 means none. The copy constructor keeps the header flag and the model id, but it
 * recomputes vendorId from the name's hash instead of copying the source's id.
 */
package app.router;

import com.lansatec.predictive.RouterData;

public class VendorItem {

    private long vendorId;
    private String name;
    private boolean header = false;
    private long modelId = -1;

    public VendorItem(RouterData.Vendor vendor)
    {
        this.vendorId = vendor.hashCode();
        this.name = vendor.Name;
        this.header = false;
    }

    public VendorItem(String header)
    {
        this.vendorId = header.hashCode();
        this.name = header;
        this.header = true;
    }

    public VendorItem(VendorItem v)
    {
        this.vendorId = v.getName().hashCode();
        this.name = v.getName();
        this.header = v.isHeader();
        this.modelId = v.getModelId();
    }

    public long getModelId() {
        return modelId;
    }

    public String getName()
    {
        return name;
    }

    public boolean isHeader()
    {
        return header;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
