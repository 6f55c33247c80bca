import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * TutorialEvent parses tutorial event definitions from a data file (/tutEvents<n>.txt).
 * Each line holds one event: the first token is the type, the remaining tokens are its
 * parameters. Text between double quotes is kept as one token.
 *
 * Event types:
 *  te (0): index of the message in the menu texts
 *  mo (1): x and y, or a direction u/d/l/r
 *  sw (2): no parameters
 *  pa (3): duration
 *  lo (4): board to load
 *  gr (5): the six values of the new row
 *  co (6): comment; lines starting with "#" or "//" are comments as well.
 *          Comments are not added to the event list.
 */
public final class TutorialEvent {
    // FIELDS //

    private static String[] typeNames = {"te","mo","sw","pa","lo","gr", "co"};
    public byte[] newRow = null;

    public int type;
    public int duration = 10;
    public int posX;
    public int posY;
    public boolean directional = false;
    /** The message's anchor. */
    public int align = Graphics.BOTTOM | Graphics.HCENTER;
    public int width;
    public String message = null;
    public int wordIndex = 0;

    private static final String[] commentPrefixes = {"#", "//"};

    /**
     * Reset by loadEvents and raised once per message read, so it counts messages of the last
     * loaded file.
     */
    public static byte loadedMessages = 0;

    public final String toString() {
        StringBuffer sb = new StringBuffer("");

        if(type >= 0 && type < typeNames.length) {
            sb.append("type: " + typeNames[type] + "(" + type + ")");
        }
        switch(type) {
            case 0:
                sb.append(", msg: '" + message + "', duration: " + duration + ", posX: " + posX + ", posY: " + posY + ", width: " + width + ", align: " + align);
                break;
            case 1:
                sb.append(", posX: " + posX + ", posY: " + posY + ", duration: " + duration);
                break;
            case 2:
                //no params
                break;
            case 3:
                sb.append(", duration: " + duration);
                break;
            case 4:
                sb.append(", load board " + posX);
                break;
            case 5:
                sb.append(", grow, new row: ");
                if(newRow == null) {
                    sb.append("NULL NEW ROW!");
                } else {
                    for(int a = 0; a < 6; a++) {
                        sb.append(newRow[a] + " ");
                    }
                }
                break;
            case 6:
                sb.append(": '" + message + "'");
                break;
            default:
                sb.append("INVALID TYPE: " + type);
                break;
        }

        return sb.toString();
    }

    // METHODS //

    public final void parseToken(String token) {
        String lt;
        if(wordIndex == 0) {
            //first token, set type
            lt = token.toLowerCase();
            // An unknown first token leaves type -1, so its parameters are ignored and toString
            // reports it as invalid; such lines are still added to the event list.
            type = -1;
            if(!isComment(lt)) {
                for(int c = 0; c < typeNames.length; c++) {
                    if(typeNames[c].equals(lt)) {
                        type = c;
                        break;
                    }
                }
            } else {
                // Any first token starting with a comment prefix makes the whole line a comment,
                // even without a space after the prefix.
                type = 6;
            }
            // The new row starts as 0 to 5 so that missing parameters leave these defaults.
            if(type == 5) {
                newRow = new byte[6];
                newRow[0] = 0;
                newRow[1] = 1;
                newRow[2] = 2;
                newRow[3] = 3;
                newRow[4] = 4;
                newRow[5] = 5;
            }
        } else {
            //check type (remaining tokens will differ...)
            switch(type) {
                case 0:
                    //parse the message index
                    parseMessage(token);
                    break;
                case 1:
                    //get position or direction
                    parseDirection(token);
                    break;
                case 3:
                    //pause: read duration
                    duration = Integer.parseInt(token);
                    break;
                case 4:
                    //board to load
                    posX = Integer.parseInt(token);
                    break;
                case 5:
                    //row growth: one value per column
                    newRow[wordIndex-1] = (byte)Integer.parseInt(token);
                    break;
                default:
                    break;
            }

        }

        wordIndex++;
    }

    private boolean isComment(String s) {
        for(int a = 0; a < commentPrefixes.length; a++) {
            // substring throws when the token is shorter than the prefix, so a one-letter first
            // token such as "#" is fine but a single character fails against "//".
            if(commentPrefixes[a].equals(s.substring(0, commentPrefixes[a].length()))) {
                return true;
            }
        }
        return false;
    }

    private void parseMessage(String token) {
        int it = 0;
        if(wordIndex == 1) {
            //first one is the message index
            it = Integer.parseInt(token.substring(0, token.length()));
            message = GameResources.menuTexts[it];
            loadedMessages++;
        }
    }

    private void parseDirection(String token) {
        char c = token.charAt(0);
        // A leading digit means coordinates: the first parameter is x, the second y, later ones
        // ignored.
        if(isDigit(c)) {
            //not really a direction
            if(wordIndex == 1) {
                posX = Integer.parseInt(token);
            } else if (wordIndex == 2) {
                posY = Integer.parseInt(token);
            }
            return;
        }
        // Letters other than u, d, l, r still set directional with the position left unchanged.
        c = toLower(c);
        directional = true;
        switch(c) {
            case 'u':
                posX = 0;
                posY = -1;
                break;
            case 'd':
                posX = 0;
                posY = 1;
                break;
            case 'r':
                posX = 1;
                posY = 0;
                break;
            case 'l':
                posX = -1;
                posY = 0;
                break;
            default:
                break;
        }
    }

    private boolean isDigit(char c) {
        if(c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }

    private char toLower(char c) {
        // Only uppercase ASCII letters should reach this; any char up to 'Z' gets 32 added.
        if(c <= 90) {
            return (char)(c + 32);
        }
        return c;
    }

    public static final void loadEvents(int levelIndex, Vector events) {
        loadedMessages = 0;
        String evs = "/tutEvents" + levelIndex + ".txt";
        String allText;
        try {
            // A missing or unreadable file leaves the event list unchanged.
            allText = BlockGame.loadResource(evs);
        } catch(Throwable t) {
            return;
        }
        TutorialEvent te = new TutorialEvent();

        int start, end;
        start = end = 0;
        String tok;
        boolean spaceMode = false;

        StringBuffer token = new StringBuffer();
        char c;
        // One extra pass past the end acts as a final line break so the last line is flushed.
        for(int a = 0; a <= allText.length(); a++) {
            if(a == allText.length()) {
                c = '\n';
            } else {
                c = allText.charAt(a);
            }
            // A line break also ends a line whose last token was closed by a trailing space.
            if((c == ' ' || c == '\n') && (token.length() > 0 || c == '\n' && te.wordIndex > 0)) {
                // Quoted text is one token: spaces are kept while inside quotes and the token
                // closes only when it ends with a quote; line breaks inside quotes are dropped.
                if(spaceMode && token.charAt(token.length()-1) == '"') {
                    spaceMode = false;
                } else if(spaceMode) {
                    if(c == ' ') {
                        token.append(c);
                    }
                } //else space with a token in progress, proceed

                if(!spaceMode) {
                    tok = token.toString();
                    token.delete(0, token.length());

                    if(tok.length() > 0) {
                        te.parseToken(tok);
                    }

                    // Comment lines are parsed but not stored; a fresh event is started either
                    // way.
                    if(c == '\n') {
                        if(te.type != 6) {
                            //it's a parsed line break, flush the event and start a new one
                            events.addElement(te);
                        }
                        te = new TutorialEvent();
                    }
                }
            } else if(c >= ' ') {
                //ignore control chars
                token.append(c);
                if(c == '"') {
                    spaceMode = true;
                }
            }
        }
    }

}
