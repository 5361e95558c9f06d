/* The code page of the book: the character that each byte stands for, filled by BookReaderMidlet */
public class CharTable {
    public static char[] chars = new char[256];
}
