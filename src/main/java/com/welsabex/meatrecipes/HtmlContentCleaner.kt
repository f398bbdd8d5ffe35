/*
 * Decodes a fixed set of HTML named and numeric character references, bare u-prefixed code-point
 * texts and spelling variants of the br tag, returning the rewritten string. The single method
 * runs about a hundred literal regex passes in a fixed order. Each pass works on the output of the
 * one before, so earlier passes decide what later ones can see. Nothing is kept between calls;
 * each call works only on its argument.
 */
package com.welsabex.meatrecipes

class HtmlContentCleaner {

    /**
     * Matching is case-sensitive, which is why most entities appear in both lower and upper case;
     * a mixed form such as &Amp; passes through unchanged. An empty input comes back empty, and
     * text with no matches comes back equal to the input. Each pass compiles a new Regex and scans
     * the whole string, so work grows with input length times the number of passes.
     */
    fun htmlcontentclearer(contentstring: String): String {

        // Shadows the read-only parameter so each pass can reassign the running result.
        var contentstring = contentstring

        contentstring = Regex("&quot;").replace(contentstring, "\"")
        // Also accepts a space after the ampersand, so '& quot;' becomes a double quote too.
        contentstring = Regex("& quot;").replace(contentstring, "\"")
        contentstring = Regex("&QUOT;").replace(contentstring, "\"")
        contentstring = Regex("& QUOT;").replace(contentstring, "\"")
        // Because &amp; is decoded before the &lt; and &gt; passes, an encoded reference is
        // decoded twice: '&amp;lt;' becomes '&lt;' here and then '<' two lines down.
        contentstring = Regex("&amp;").replace(contentstring, "&")
        contentstring = Regex("&AMP;").replace(contentstring, "&")
        contentstring = Regex("&lt;").replace(contentstring, "<")
        contentstring = Regex("&LT;").replace(contentstring, "<")
        contentstring = Regex("&gt;").replace(contentstring, ">")
        contentstring = Regex("&GT;").replace(contentstring, ">")
        contentstring = Regex("&reg;").replace(contentstring, "®")
        contentstring = Regex("&REG;").replace(contentstring, "®")
        contentstring = Regex("&deg;").replace(contentstring, "°")
        contentstring = Regex("&DEG;").replace(contentstring, "°")
        // &ordm; is mapped to the same degree sign as &deg;.
        contentstring = Regex("&ordm;").replace(contentstring, "°")
        contentstring = Regex("&ORDM;").replace(contentstring, "°")
        contentstring = Regex("&eacute;").replace(contentstring, "é")
        contentstring = Regex("&Eacute;").replace(contentstring, "É")
        contentstring = Regex("&acirc;").replace(contentstring, "â")
        contentstring = Regex("&Acirc;").replace(contentstring, "Â")
        contentstring = Regex("&ACIRC;").replace(contentstring, "Â")
        contentstring = Regex("&frac12;").replace(contentstring, "½")
        contentstring = Regex("&FRAC12;").replace(contentstring, "½")
        contentstring = Regex("&frac13;").replace(contentstring, "⅓")
        contentstring = Regex("&FRAC13;").replace(contentstring, "⅓")
        contentstring = Regex("&frac14;").replace(contentstring, "¼")
        contentstring = Regex("&FRAC14;").replace(contentstring, "¼")
        contentstring = Regex("&frac23;").replace(contentstring, "⅔")
        contentstring = Regex("&FRAC23;").replace(contentstring, "⅔")
        contentstring = Regex("&frac34;").replace(contentstring, "¾")
        contentstring = Regex("&FRAC34;").replace(contentstring, "¾")

        // Decimal references 32 to 64 map to the ASCII character with that code; anything outside
        // this list, such as &#65; or &#x21;, is left as it is.
        contentstring = Regex("&#32;").replace(contentstring, " ")
        contentstring = Regex("&#33;").replace(contentstring, "!")
        contentstring = Regex("&#34;").replace(contentstring, "\"")
        contentstring = Regex("&#35;").replace(contentstring, "#")
        // Regex.replace treats '$' in a replacement as a group reference, so the replacement is
        // backslash plus dollar, which yields a literal '$'.
        contentstring = Regex("&#36;").replace(contentstring, "\\$")
        contentstring = Regex("&#37;").replace(contentstring, "%")
        // The &lt; and &gt; passes have already run, so '&#38;lt;' stops at '&lt;' here instead of
        // becoming '<'.
        contentstring = Regex("&#38;").replace(contentstring, "&")
        contentstring = Regex("&#39;").replace(contentstring, "'")
        contentstring = Regex("&#40;").replace(contentstring, "(")
        contentstring = Regex("&#41;").replace(contentstring, ")")
        contentstring = Regex("&#42;").replace(contentstring, "*")
        contentstring = Regex("&#43;").replace(contentstring, "+")
        contentstring = Regex("&#44;").replace(contentstring, ",")
        contentstring = Regex("&#45;").replace(contentstring, "-")
        contentstring = Regex("&#46;").replace(contentstring, ".")
        contentstring = Regex("&#47;").replace(contentstring, "/")
        contentstring = Regex("&#48;").replace(contentstring, "0")
        contentstring = Regex("&#49;").replace(contentstring, "1")
        contentstring = Regex("&#50;").replace(contentstring, "2")
        contentstring = Regex("&#51;").replace(contentstring, "3")
        contentstring = Regex("&#52;").replace(contentstring, "4")
        contentstring = Regex("&#53;").replace(contentstring, "5")
        contentstring = Regex("&#54;").replace(contentstring, "6")
        contentstring = Regex("&#55;").replace(contentstring, "7")
        contentstring = Regex("&#56;").replace(contentstring, "8")
        contentstring = Regex("&#57;").replace(contentstring, "9")
        contentstring = Regex("&#58;").replace(contentstring, ":")
        contentstring = Regex("&#59;").replace(contentstring, ";")
        contentstring = Regex("&#60;").replace(contentstring, "<")
        contentstring = Regex("&#61;").replace(contentstring, "=")
        contentstring = Regex("&#62;").replace(contentstring, ">")
        contentstring = Regex("&#63;").replace(contentstring, "?")
        contentstring = Regex("&#64;").replace(contentstring, "@")

        contentstring = Regex("&#174;").replace(contentstring, "®")
        contentstring = Regex("&#176;").replace(contentstring, "°")

        contentstring = Regex("&#188;").replace(contentstring, "¼")
        contentstring = Regex("&#189;").replace(contentstring, "½")
        contentstring = Regex("&#190;").replace(contentstring, "¾")
        // Hex references are matched only in the letter cases written here; for example &#xBC; or
        // &#Xbc; is not decoded.
        contentstring = Regex("&#xbc;").replace(contentstring, "¼")
        contentstring = Regex("&#XBC;").replace(contentstring, "¼")
        contentstring = Regex("&#xbd;").replace(contentstring, "½")
        contentstring = Regex("&#XBD;").replace(contentstring, "½")
        contentstring = Regex("&#xbe;").replace(contentstring, "¾")
        contentstring = Regex("&#XBE;").replace(contentstring, "¾")
        contentstring = Regex("&#8531;").replace(contentstring, "⅓")
        contentstring = Regex("&#8532;").replace(contentstring, "⅔")
        contentstring = Regex("&#xBA;").replace(contentstring, "°")
        contentstring = Regex("&#xb0;").replace(contentstring, "°")
        contentstring = Regex("&#xB0;").replace(contentstring, "°")


        contentstring = Regex("u0026").replace(contentstring, "&")
        contentstring = Regex("u0027").replace(contentstring, "'")

        // Unlike the entity passes, these code points become ASCII text, so 'u00bd' yields '1/2'
        // and not the '½' glyph.
        contentstring = Regex("u00bc").replace(contentstring, "1/4")
        contentstring = Regex("u00be").replace(contentstring, "3/4")
        contentstring = Regex("u00bd").replace(contentstring, "1/2")
        contentstring = Regex("u2154").replace(contentstring, "2/3")
        contentstring = Regex("u2153").replace(contentstring, "1/3")

        /* Handle Unicode like dot etc.... */
        contentstring = Regex("u2022").replace(contentstring, "•")
        contentstring = Regex("u00ae").replace(contentstring, "®")

        contentstring = Regex("u2013").replace(contentstring, "-")//–
        contentstring = Regex("u00e9").replace(contentstring, "é")
        contentstring = Regex("u00e8").replace(contentstring, "è")
        contentstring = Regex("u2013").replace(contentstring, "-")//–
        contentstring = Regex("u2013").replace(contentstring, "-")//–


        // Runs last, so br tags written as entities are normalized too: '&lt;BR&gt;' becomes
        // '<BR>' above and then '<br>' here. Only these exact spacings are covered; '<br/>' or
        // '<Br>' pass unchanged.
        contentstring = Regex("<br >").replace(contentstring, "<br>")
        contentstring = Regex("< br>").replace(contentstring, "<br>")
        contentstring = Regex("<BR>").replace(contentstring, "<br>")
        contentstring = Regex("<BR >").replace(contentstring, "<br>")
        contentstring = Regex("< BR>").replace(contentstring, "<br>")
        return contentstring
    }
}
