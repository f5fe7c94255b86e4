/*
 * Value holder for one share row: an icon drawable resource id and a label, both set in the
 * constructor.
 */
package unnamed;

public class ShareOption {
    private int iconRes;
    private String label;

    public ShareOption(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }
    public int getIconRes() { return this.iconRes; }
    public String getLabel() { return this.label; }
}
