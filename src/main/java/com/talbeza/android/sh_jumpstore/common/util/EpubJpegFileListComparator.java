/*
 * Ordering variant for JPEG content. It runs the parent constructor, throws away the parent's
 * chain and installs its own. The new chain drops the container, .opf and .ncx checks, adds a
 * configuration pack check, and in non-simple mode adds a fourth numeric comparator keyed on a
 * number in the directory name. compare and the comparator classes are inherited unchanged.
 */
package com.talbeza.android.sh_jumpstore.common.util;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;

import java.util.regex.Pattern;

/**
 * JPEGコンテンツファイルの表示順決定ロジック
 */
public class EpubJpegFileListComparator extends EpubFileListComparator {
    public EpubJpegFileListComparator(boolean simple) {
        super(simple);
        
        // Required because super(simple) has already filled the list; without clearing it, the
        // parent's comparators would remain ahead and decide first.
        comparators.clear();
        
        PartialComparator loadingImageComparator = 
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) {
                return MGContentsManager.isLoadingImage(word);
            } 
        };
        PartialComparator dummyMediumComparator = 
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                return MGContentsManager.isDummyMedium(word);
            } 
        };
        PartialComparator layerFileComparator = 
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                return MGContentsManager.isLayerFile(word); 
            } 
        };
        PartialComparator coverComparator =
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                if (word.contains("cover")) { return true; }
                else { return false; }
            } 
        };
        PartialComparator copyrightComparator =
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                if (word.contains("copyright")) { return true; }
                else { return false; }
            } 
        };
        PartialComparator configurationPackComparator =
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                if (word.contains("configuration_pack.json.enc")) { return true; }
                else { return false; }
            } 
        };
        PartialComparator nonDigitComparator =
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                return nonDigitPattern2.matcher(word).matches(); 
            } 
        };
        PartialComparator infoJsonComparator = 
            new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                return MGContentsManager.isInfoJsonName(word); 
            } 
        };
        IntegerPatternPartialComparator leadingNumberComparator = 
            new IntegerPatternPartialComparator(leadingNumberPattern2);
        DoubleIntegerPatternPartialComparator numberSuffixComparator = 
            new DoubleIntegerPatternPartialComparator(numberSuffixPattern2, iPrefixPattern2) {};
        IntegerPatternPartialComparator iPrefixComparator =
            new IntegerPatternPartialComparator(iPrefixPattern2);
        // For example, "x/abc_1_7_def.ghi/12.jpg.enc" gives 7. This comparator is placed last, so
        // it decides only for names the three earlier numeric patterns reject.
        IntegerPatternPartialComparator volumeSegmentComparator = 
            // ディレクトリ名に含まれる2番目の数字で表示順を決定する
            new IntegerPatternPartialComparator(volumeSegmentPattern);
        comparators.add(loadingImageComparator);
        comparators.add(dummyMediumComparator);
        comparators.add(layerFileComparator);
        comparators.add(coverComparator);
        comparators.add(copyrightComparator);
        comparators.add(configurationPackComparator);
        comparators.add(nonDigitComparator);
        comparators.add(infoJsonComparator);
        // In simple mode all four numeric comparators are left out, so numbered names fall back to
        // String order.
        if (!simple) {
            comparators.add(leadingNumberComparator);
            comparators.add(numberSuffixComparator);
            comparators.add(iPrefixComparator);
            comparators.add(volumeSegmentComparator);
        }
    }
    
    /**
     * This pattern and the next three use the same expressions as the parent's patterns, under
     * separate names.
     */
    public final static Pattern nonDigitPattern2 = Pattern.compile("^\\D+\\z");
    
    public final static Pattern leadingNumberPattern2 = Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    
    public final static Pattern numberSuffixPattern2 = Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    
    public final static Pattern iPrefixPattern2 = Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");
    
    /**
     * Requires a directory named with two underscore-separated numbers, followed by a file named
     * digits plus two dot-separated non-digit extensions.
     */
    public final static Pattern volumeSegmentPattern = Pattern
            .compile("^.*/\\D+_\\d+_(\\d+)_\\D+\\.\\D+/\\d+\\.\\D+\\.\\D+\\z");
}
