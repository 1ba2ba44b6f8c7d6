/*
 * Shows a list of strings as word-wrapped lines in a 100-pixel-wide column, with one highlighted
 * selection and a scroll offset counted in lines. layout joins the items, wraps them with the
 * owner's wrapText and splits the result back into per-item line groups. draw renders from
 * scrollTop and sets the page size and the owner's canScrollUp and canScrollDown flags. up and
 * down move the selection and shift scrollTop using that page size, so they rely on draw having
 * run at least once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {

    private final DesertGame owner;

    /**
     * When set, layout prefixes each item with its 1-based number and ": ".
     */
    public boolean numbered;
    /**
     * When set, items whose DesertGame.achievementFlags entry is false are drawn in another color.
     */
    public boolean dimLocked;
    public int totalLines;
    /**
     * Index of the first wrapped line shown; draw clamps it into 0..totalLines-1.
     */
    public int scrollTop;
    /**
     * Zero until draw computes it from the given height.
     */
    public int linesPerPage;
    public int selected;
    public int lineHeight;
    public String[] items;
    /**
     * Wrapped lines of each item, in order; their total is totalLines.
     */
    public String[][] itemLines;

    public ScrollList(DesertGame owner, String[] items, boolean numbered, boolean dimLocked) {
        this.owner = owner;
        this.items = items;
        this.numbered = numbered;
        this.dimLocked = dimLocked;
        this.itemLines = new String[items.length][];
        this.selected = 0;
        this.scrollTop = 0;
        this.lineHeight = owner.font.getHeight();
        this.layout();
    }

    public final void draw(Graphics g, int x, int y, int height, int anchor) {
        // Needs a lineHeight above zero; e.g. a 60-pixel area with 12-pixel lines gives 5 lines
        // per page.
        this.linesPerPage = height / this.lineHeight;
        if (this.selected == 0) {
            this.owner.canScrollUp = false;
        } else {
            this.owner.canScrollUp = true;
        }

        if (this.selected == this.items.length - 1) {
            this.owner.canScrollDown = false;
        } else {
            this.owner.canScrollDown = true;
        }

        g.setFont(this.owner.font);
        int textX = x;
        int textY = y;
        // The column is 100 pixels wide, so right anchoring draws from x + 100 and centring from x
        // + 50.
        if (anchor == Graphics.RIGHT) {
            textX += 100;
        } else if (anchor == Graphics.HCENTER) {
            textX += 50;
        }

        // up and down may push scrollTop outside the list, so it is clamped here before drawing.
        if (this.scrollTop > this.totalLines - 1) {
            this.scrollTop = this.totalLines - 1;
        }

        if (this.scrollTop < 0) {
            this.scrollTop = 0;
        }

        int row = 0;
        int drawn = 0;
        int skipped = 0;

        for (int item = 0; item < this.items.length; item++) {
            boolean done = false;

            for (int line = 0; line < this.itemLines[item].length; line++) {
                // Lines above scrollTop are counted but not drawn; row counts the lines actually
                // drawn from the top.
                if (skipped < this.scrollTop) {
                    skipped++;
                } else {
                    g.setColor(-16777216);
                    if (this.dimLocked && !DesertGame.achievementFlags[item]) {
                        g.setColor(-8355712);
                    }

                    if (item == this.selected) {
                        g.setColor(16, 52, 231);
                        if (this.dimLocked && !DesertGame.achievementFlags[item]) {
                            g.setColor(16, 52, 231);
                        }

                        // Every line of the selected item gets a 100-pixel bar behind it in RGB
                        // (16, 52, 231).
                        g.fillRect(x, textY + row * this.owner.font.getHeight(), 100, this.owner.font.getHeight());
                        g.setColor(-1);
                        if (this.dimLocked && !DesertGame.achievementFlags[item]) {
                            g.setColor(-8355712);
                        }
                    }

                    g.drawString(this.itemLines[item][line], textX, textY + row * this.owner.font.getHeight(), Graphics.TOP | anchor);
                    row++;
                    drawn++;
                    // Drawing stops after a full page, or when skipped equals totalLines - 1.
                    if (drawn == this.linesPerPage || skipped == this.totalLines - 1) {
                        done = true;
                        break;
                    }
                }
            }

            if (done) {
                return;
            }
        }
    }

    public final void up() {
        int margin;
        // The selection is kept at least max(3, linesPerPage / 2) lines from the edge; before draw
        // sets linesPerPage this is 3.
        if ((margin = this.linesPerPage / 2) < 3) {
            margin = 3;
        }

        if (this.selected > 0) {
            this.selected--;
            int count = 0;
            int skipped = 0;

            // Counts how many visible lines precede the new selection; the pre-increment below
            // then gives its 1-based row on the page.
            for (int item = 0; item < this.selected; item++) {
                boolean done = false;

                for (int line = 0; line < this.itemLines[item].length; line++) {
                    if (skipped < this.scrollTop) {
                        skipped++;
                    } else {
                        count++;
                        if (item >= this.selected) {
                            done = true;
                            break;
                        }
                    }
                }

                if (done) {
                    break;
                }
            }

            if (++count <= margin) {
                // When that row is within the margin, scrollTop moves back by the shortfall:
                // margin 4 and row 2 move it up by 2; a negative result is clamped in draw.
                this.scrollTop -= Math.abs(count - margin);
            }
        }
    }

    public final void down() {
        int margin;
        if ((margin = this.linesPerPage / 2) < 3) {
            margin = 3;
        }

        if (this.selected < this.items.length - 1) {
            this.selected++;
            int count = 0;
            int skipped = 0;

            for (int item = 0; item < this.selected; item++) {
                boolean done = false;

                for (int line = 0; line < this.itemLines[item].length; line++) {
                    if (skipped < this.scrollTop) {
                        skipped++;
                    } else {
                        count++;
                        if (item >= this.selected) {
                            done = true;
                            break;
                        }
                    }
                }

                if (done) {
                    break;
                }
            }

            // Scrolls so the selection sits at the margin row while more than a page remains below
            // scrollTop: margin 4 and row 6 move it down by 2.
            if (++count > margin && this.totalLines - this.scrollTop > this.linesPerPage) {
                this.scrollTop += count - margin;
            }

            // Uses the row counted before the shift above, so it can add further lines when the
            // selection fell below the page.
            if (count > this.linesPerPage) {
                this.scrollTop += count - this.linesPerPage;
            }
        }
    }

    public final void layout() {
        this.totalLines = 0;
        this.itemLines = new String[this.items.length][];
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < this.items.length; index++) {
            if (this.numbered) {
                buffer.append(index + 1);
                buffer.append(": ");
            }

            buffer.append(this.items[index]);
            if (index < this.items.length - 1) {
                buffer.append("\n");
            }
        }

        // The whole list is wrapped at once to the 100-pixel column, with the items separated by
        // newlines.
        String[] wrapped = this.owner.wrapText(buffer.toString(), 100);
        int item = 0;
        Vector lines = new Vector();

        // A wrapped line ending like the current item closes that item's group of lines.
        for (int line = 0; line < wrapped.length; line++) {
            String text = this.items[item];
            // Compares the wrapped line's last up to 6 characters with the item's end: for item
            // "Sound on" and line "2: Sound on" the tail is "und on", so the line closes that
            // item.
            int tailStart = Math.max(0, wrapped[line].length() - Math.min(6, text.length()));
            if (text.endsWith(wrapped[line].substring(tailStart))) {
                lines.addElement(wrapped[line]);
                String[] group = new String[lines.size()];
                lines.copyInto(group);
                this.itemLines[item] = group;
                item++;
                lines = new Vector();
            } else {
                lines.addElement(wrapped[line]);
            }
        }

        // totalLines is rebuilt from the groups, so it matches itemLines after each call.
        for (int index = 0; index < this.itemLines.length; index++) {
            this.totalLines += this.itemLines[index].length;
        }
    }
}
