/**
 * One row of a {@link Form}: a text, an image, or an option showing a label and its current
 * value. Kind 0 rows can be selected, kind 1 rows are labels.
 */
public final class MenuItem {

    /** 0 selectable, 1 label; other kinds are used only as commands. */
    int kind;

    /** Text shown, or null for an image, value or text-id item. */
    String text;

    /** Image shown instead of a text. */
    GameImage image;

    /** Text ids in table 0 of the values; null unless this is a value item. */
    int[] ids;

    /** Free tag the listener reads (language index, answer). */
    byte tag;

    /** Index into {@link #ids} of the current value. */
    short value;

    /**
     * Lowest index the value may take; the highest is ids.length - 1.
     */
    int minValue;

    /**
     * Change per left or right key.
     */
    int valueStep;

    /** Text id in table 0 of the text, read when drawn; -1 for a text given as a string. */
    int textId = -1;

    /** Text id in table 0 of a value item's label. */
    int labelIcon;

    /** Left edge of the row; set by {@link Form#layout()}. */
    short offsetX;

    /** Drawn on the same row, at its own offsetX. */
    MenuItem valueItem;

    /** Form shown after this item was chosen; set by GameBase.createFormItem. */
    Form target;

    public MenuItem(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public MenuItem(int kind, GameImage image) {
        this.kind = kind;
        this.image = image;
    }

    /** Text {@code textId} of table 0, read in the language loaded when it is drawn. */
    public MenuItem(int kind, int textId) {
        this.kind = kind;
        this.textId = textId;
    }

    /** A value item; its label is {@link #labelIcon}, its values the texts {@code ids}. */
    public MenuItem(int kind, int[] ids) {
        // value starts at 0, the first id.
        this.kind = kind;
        this.ids = ids;
    }

    /** Text drawn for this item: a text id or a value item's label and value are read now. */
    String getText() {
        if (textId >= 0) {
            // Read at draw time, so a language change shows without rebuilding the item.
            return GameBase.texts[0][textId];
        }
        if (ids == null) {
            return text;
        }
        // A label "Sound" and a value "On" give "Sound: On".
        return new StringBuffer().append(GameBase.texts[0][labelIcon]).append(": ")
                .append(GameBase.texts[0][ids[value]]).toString();
    }

    /** Width in pixels of the image or of the text in font 1. */
    final int getWidth() {
        // An image's width is used even when the item also has text.
        if (image != null) {
            return image.image.getWidth();
        }
        return FontTable.stringWidth(1, getText());
    }

    /** Draws the item with its top left at ({@link #offsetX}, {@code y}). */
    public final void paint(Renderer renderer, int y) {
        if (image != null) {
            renderer.drawImage(image, offsetX, y, 20);
        } else {
            FontTable.drawText(1, getText(), offsetX, y, 20);
        }
        // The value item is drawn after this one, at its own offsetX on the same y.
        if (valueItem != null) {
            valueItem.paint(renderer, y);
        }
    }
}
