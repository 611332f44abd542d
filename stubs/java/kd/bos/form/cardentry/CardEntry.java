// Stand-in of the platform (kd.bos) for running the plugins here: a card-shaped entry grid.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry(String key, IFormView view) {
        super(key, view);
    }
}
