// Stand-in for the host platform: an entry shown as cards; one card can be selected.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int selectedCard = -1;

    public void selectCard(int row) {
        selectedCard = row;
        emit("field: " + getKey() + " selected card = " + row);
    }

    public int getSelectedCard() { return selectedCard; }
}
