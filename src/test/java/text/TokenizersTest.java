package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The splitters that the stored settings, order types and routing specs are read back with. */
public class TokenizersTest {

    private static List<String> all(StringSplitter splitter) {
        List<String> out = new ArrayList<>();
        while (splitter.hasMoreTokens()) out.add(splitter.nextToken());
        return out;
    }

    @Test
    public void charTokenizerCutsAtTheNearestOfSeveralDelimitersAndKeepsEmptyTokens() {
        CharTokenizer tokenizer = new CharTokenizer("a;b,,c", ",;");
        assertEquals("a", tokenizer.nextToken());
        assertEquals("b", tokenizer.nextToken());
        assertEquals("", tokenizer.nextToken());
        assertEquals("c", tokenizer.nextToken());
        assertNull(tokenizer.nextToken());
    }

    @Test
    public void stringSplitterSkipsEmptyTokensUnlessAllowed() {
        assertEquals(List.of("a", "b", "c"), all(new StringSplitter("a||||b||c||", "||")));
        assertEquals(List.of("a", "", "b"), all(new StringSplitter("a||||b", "||", true)));
        StringSplitter splitter = new StringSplitter("x", "||");
        assertTrue(splitter.hasMoreTokens());
        assertEquals("x", splitter.nextToken());
        assertFalse(splitter.hasMoreTokens());
        assertNull(splitter.nextToken());
    }
}
