/*
 * Parses an XHTML stream with a pull parser into a tree of Node objects, in which each element
 * keeps its child elements and its text runs in two separate lists. Span elements whose class is
 * koboSpan are recorded by id while parsing. The constructor then drops spans without text and
 * sorts the remaining ids by the two numbers inside each id. Nodes compute EPUB CFI step values
 * (even for elements, odd for text) and paths. Static helpers compare step arrays to validate
 * ranges and build range CFIs, while instance methods resolve a parsed CFI back to a node and
 * search the sorted span list for the nearest span before or after a position.
 */
package com.talbeza.bookreader;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;
import com.talbeza.bookreader.container.cfi.CfiSyntaxException;
import com.talbeza.bookreader.container.cfi.Step;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.welvimex.android.mars.core.FileProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XHTMLファイルの構造をNodeのツリーとして保持し、koboSpanのspanタグとCFIの対応付けを行います。
 */
public class XhtmlDocument {

    /**
     * XhtmlDocumentのツリーを構成するノードです。
     *
     * <p>要素ノードは
     * {@link Node#mName} {@literal !=} null
     * かつ
     * {@link Node#mChildren} {@literal !=} null(ただし空でないとは限らない)
     * という特徴を持ちます。<br>
     * 一方、テキストデータに対応するNodeは
     * {@link Node#mName} == null
     * かつ
     * {@link Node#mChildren} == null
     * という特徴を持ちます。</p>
     *
     * <p>深さはルート(htmlタグ)を1とし、テキストノードは親と同じ深さになります。</p>
     */
    static class Node {
        /**
         * Element nodes always get a non-null name from the private constructor, since parse
         * passes the parser's tag name.
         */
        @Nullable // テキストノードの時だけnull
        public final String mName;
        @Nullable // idがないNodeについてはnull
        public final String mId;
        @Nullable // ルートノードの時だけnull
        public final Node mParent;
        /**
         * Child elements and text runs are held apart, so CFI indices count elements and texts
         * independently of each other.
         */
        @Nullable // tagではなくテキストデータに対応するノードだけnull
        public final List<Node> mChildren;
        @Nullable // tagではなくテキストデータに対応するノードだけnull
        public final List<Node> mTexts;
        /**
         * Holds the character count of the text event for text nodes, and is always 0 for
         * elements.
         */
        public final int mTextLength;

        @Nullable
        public String getId() {
            return mId;
        }

        @Nullable
        public String getName() {
            return mName;
        }

        @Nullable
        public Node getParent() {
            return mParent;
        }

        private Node(@Nullable Node parent, @NonNull String name, @Nullable String id) {
            mParent = parent;
            mName = name;
            mId = id;
            mChildren = new ArrayList<>();
            mTexts = new ArrayList<>();
            mTextLength = 0;
        }

        /**
         * A text node records only its length; its content is not stored.
         */
        public Node(@NonNull Node parent, int length) {
            mParent = parent;
            mName = null;
            mId = null;
            mChildren = null;
            mTexts = null;
            mTextLength = length;
        }

        /**
         * Throws for text nodes, which have no child list.
         */
        @NonNull
        private Node addChild(@NonNull String name, @Nullable String id) {
            if (mChildren == null) {
                throw new UnsupportedOperationException();
            }
            Node child = new Node(this, name, id);
            mChildren.add(child);
            return child;
        }

        /**
         * The root has no parent, so adding a sibling to it throws. In parse this happens when a
         * second top-level element follows an empty root element.
         */
        @NonNull
        private Node addSibling(@NonNull String name, @Nullable String id) {
            if (mParent == null) {
                throw new IllegalStateException();
            }
            return mParent.addChild(name, id);
        }

        @NonNull
        private Node addText(int length) {
            if (mTexts == null) {
                throw new UnsupportedOperationException();
            }
            Node child = new Node(this, length);
            mTexts.add(child);
            return child;
        }

        /**
         * For a text node directly under the root, getAncestor(1) finds the root on its first
         * step, so this works for text nodes too.
         */
        @NonNull
        public Node getRoot() {
            return mParent == null ? this : getAncestor(1);
        }

        /**
         * The search starts from the parent, so a node is never its own ancestor. It throws if no
         * ancestor has that depth. Each step recomputes getDepth by walking to the root, so the
         * cost grows quadratically with depth.
         */
        @NonNull
        public Node getAncestor(int depth) {
            Node parent = mParent;
            while (parent != null) {
                if (parent.getDepth() == depth) {
                    return parent;
                }
                parent = parent.mParent;
            }
            throw new IllegalArgumentException();
        }

        // ルートを1とした深さを求めます。テキストノードは親と同じ深さになります。
        public int getDepth() {
            // Example: html is 1 and body is 2. A text node under body counts three nodes up to
            // the root, then subtracts 1, giving 2.
            int depth = 0;
            Node ancestor = this;
            while (ancestor != null) {
                depth += 1;
                ancestor = ancestor.mParent;
            }
            if (mChildren == null) {
                depth -= 1;
            }

            return depth;
        }

        // 以下はCFI生成のためのメソッドです。

        // CFIのステップ値を返します。要素ノードは偶数、テキストノードは奇数になります。
        // 親が存在しないNodeの場合は-1となります。
        public int getCfiStep() {
            // Example: the second child element (index 1) gives (1+1)*2 = 4, and the first text
            // node (index 0) gives 2-1 = 1. A text node's step depends only on its position among
            // the parent's text nodes.
            int step;

            if (mParent == null) {
                return -1;
            }

            step = (getSiblingIndex() + 1) * 2;
            if (mChildren == null) {
                step--;
            }
            return step;
        }

        // 親の子要素リスト(テキストノードの場合は親のテキストリスト)の中で自ノードが何番目かを
        // 0で始まるインデックスで返します。親が存在しない場合は0とします。
        public int getSiblingIndex() {
            if (mParent == null) {
                return 0;
            }

            // Identity comparison below means two structurally equal siblings still get distinct
            // indices.
            List<Node> nodes = (mChildren != null ? mParent.mChildren : mParent.mTexts);
            if (mParent.mChildren == null || mParent.mTexts == null) {
                throw new IllegalStateException();
            }
            for (int candidateIndex = 0, size = nodes.size(); candidateIndex < size; candidateIndex++) {
                if (this == (mChildren != null ? mParent.mChildren.get(candidateIndex) : mParent.mTexts.get(candidateIndex))) {
                    return candidateIndex;
                }
            }
            // 親のリストに自ノードが見つからないのは不整合です
            throw new IllegalStateException();
        }

        // 親の子要素のうち、自ノードと同じタグ名を持つ兄弟の中で何番目に出現するかを0で始まるインデックスで返します。
        // 親が存在しない場合や、名前を持たないテキストノードの場合は0とします。
        public int getSiblingNameIndex() {
            // Example: for siblings p, div, p, the third returns 1 because one earlier p precedes
            // it. Name matching here is case-sensitive.
            if (mParent == null || mName == null) {
                return 0;
            }

            int nameIndex = 0;
            List<Node> nodes = mParent.mChildren;
            if (nodes == null) {
                throw new IllegalStateException();
            }
            for (int candidateIndex = 0, size = nodes.size(); candidateIndex < size; candidateIndex++) {
                Node sibling = mParent.mChildren.get(candidateIndex);
                if (this == sibling) {
                    return nameIndex;
                } else if (mName.equals(sibling.mName)) {
                    nameIndex++;
                }
            }
            // 親のリストに自ノードが見つからないのは不整合です
            throw new IllegalStateException();
        }

        @Nullable
        public Node findChild(int siblingIndex) {
            List<Node> children = mChildren;
            if (children == null) {
                return null;
            }
            for (Node child : children) {
                if (child.getSiblingIndex() == siblingIndex) {
                    return child;
                }
            }
            return null;
        }

        @Nullable
        public Node findChild(@NonNull String name, int siblingNameIndex) {
            List<Node> children = mChildren;
            if (children == null) {
                return null;
            }
            for (Node child : children) {
                // The tag name is matched case-insensitively; the name index then selects among
                // siblings of that name.
                if (name.equalsIgnoreCase(child.mName) && (child.getSiblingNameIndex() == siblingNameIndex)) {
                    return child;
                }
            }
            return null;
        }

        @Nullable
        public Node findText(int siblingIndex) {
            List<Node> texts = mTexts;
            if (texts == null) {
                return null;
            }
            for (Node text : texts) {
                if (text.getSiblingIndex() == siblingIndex) {
                    return text;
                }
            }
            return null;
        }

        public int getTextLength() {
            return mTextLength;
        }

        // 部分木の全要素ノードのタグ名とidの文字数の合計を算出します。
        // テキストノードのデータサイズは含みません。
        public int calculateSubTreeStringDataLength() {
            // Only element nodes are visited, since recursion follows mChildren and never mTexts.
            // Example: html without id containing body with id "b1" gives 4 + 4 + 2 = 10.
            // XhtmlDocumentCache doubles this value as its size estimate.
            int dataLength = 0;
            if (mName != null) {
                dataLength += mName.length();
            }
            if (mId != null) {
                dataLength += mId.length();
            }
            if (mChildren != null) {
                for (Node node : mChildren) {
                    dataLength += node.calculateSubTreeStringDataLength();
                }
            }
            return dataLength;
        }

        @NonNull
        public String createCfiPath() {
            // The root has no CFI step, so a path can only be built for its descendants.
            if (mParent == null) {
                throw new IllegalStateException();
            }

            StringBuilder pathBuilder;
            pathBuilder = new StringBuilder();

            Node subject = this;
            // ルートの手前まで親を辿りながら、各ステップと[id]を先頭に挿入してCFIパスを組み立てます。
            while (subject.mParent != null) {
                if (subject.mId != null) {
                    pathBuilder.insert(0, "]");
                    pathBuilder.insert(0, subject.mId);
                    pathBuilder.insert(0, "[");
                }
                pathBuilder.insert(0, subject.getCfiStep());
                pathBuilder.insert(0, "/");
                subject = subject.mParent;
            }
            return pathBuilder.toString();
        }

        @Nullable
        public int[] createCfiSteps() {
            // The result holds steps for this node and its ancestors deeper than depth 2, ordered
            // outermost first, followed by a trailing 0. Example: html > body > p (step 2) > first
            // text (step 1): the text has depth 3, so the result is [2, 1, 0], while p alone gives
            // [2, 0]. Any node at depth 1, including text directly under the root, yields null.
            int depth = getDepth();
            if (depth == 1) {
                return null;
            }

            int[] steps;
            if (mChildren != null) {
                steps = new int[depth - 1];
            } else {
                steps = new int[depth];
            }

            // 末尾の要素は0のまま残し、その手前から自ノード、親ノードの順にステップ値を埋めます。
            Node node = this;
            for (int i = steps.length - 2; 0 <= i; i--) {
                steps[i] = node.getCfiStep();
                node = node.mParent;
            }
            return steps;
        }

    }

    /**
     * XHTMLファイルの<span>タグのidを整数値同士にまで解釈して比較を行う {@link Comparator} です。
     * {@link Collections#sort} メソッドの引数として使用します。
     */
    private static class KoboIdComparator implements Comparator<String> {

        // idの最初の'.'と最後の'.'の間、および最後の'.'以降の2つの数字列を取り出します。
        // どちらかが数値として解釈できないか1未満の場合は空の配列を返します。
        @NonNull
        private int[] getIdNumbers(@NonNull final String id) {
            // Example: "kobo.12.3" has its first '.' at 4 and last at 7, giving [12, 3]. An id
            // with one '.' or none, a non-numeric part, or a value below 1 gives an empty array.
            int[] idNumbers = new int[2];

            int firstDelim = id.indexOf("."), lastDelim = id.lastIndexOf(".");
            if (firstDelim >= lastDelim) {
                return new int[0];
            }
            String beforeString = id.substring(firstDelim + 1, lastDelim),
                    afterString = id.substring(lastDelim + 1);
            try {
                idNumbers[0] = Integer.parseInt(beforeString);
                idNumbers[1] = Integer.parseInt(afterString);
            } catch (NumberFormatException e) {
                return new int[0];
            }
            if (idNumbers[0] < 1 || idNumbers[1] < 1) {
                return new int[0];
            }
            return idNumbers;
        }

        @Override
        public int compare(@NonNull String id1, @NonNull String id2) {
            // Ids that fail to parse are compared as empty arrays, so their relative order depends
            // on ArrayUtils.compare.
            return ArrayUtils.compare(getIdNumbers(id1), getIdNumbers(id2));
        }
    }

    // 以下のフィールドはコンストラクタで初期化された後、変更されることはありません。
    public final Node mRootNode;
    /**
     * Values are the span element nodes themselves, not their text nodes.
     */
    public final HashMap<String, Node> mKoboSpanNodes; // koboSpanの<span>タグのidと対応するNodeのマップです。
    // koboSpanのidを、idに含まれる数値の順に並べたリストです。
    public final List<String> mKoboIdList;

    /**
     * ルートの {@link Node} と、koboSpanのidから {@link Node} への連想配列からインスタンスを構築します。
     * テキストノードを持たないkoboSpanは連想配列から取り除かれます。
     *
     * @param rootNode      ルートの {@link Node} です。
     * @param koboSpanNodes koboSpanのidから {@link Node} への連想配列です。
     */
    public XhtmlDocument(@NonNull Node rootNode, @NonNull HashMap<String, Node> koboSpanNodes) {
        // The given map is filtered in place and kept as the field, so the caller's map loses any
        // spans without text.
        mRootNode = rootNode;
        mKoboSpanNodes = removeNodesWithoutTextNode(koboSpanNodes);
        mKoboIdList = new ArrayList<>(mKoboSpanNodes.keySet());
        Collections.sort(mKoboIdList, new KoboIdComparator());
    }

    /**
     * KoboIdリストの指定位置にあるKoboSpanの最初のテキストノードを返します。
     *
     * @param koboIdListIndex     対象となる配列の添字
     * @return 対応するテキストノード。
     */
    @NonNull
    private Node getTextNodeWithKoboIdListIndex(int koboIdListIndex) {
        // コンストラクタの処理の実装によりKoboSpanノードは必ずテキストノードを持つ前提で以下を実装しています。
        String spanId = mKoboIdList.get(koboIdListIndex);
        // Every id in mKoboIdList comes from mKoboSpanNodes' keys, and each remaining span has a
        // first text node, so these throws mark an inconsistent instance.
        Node textNode = mKoboSpanNodes.get(spanId);
        if (textNode == null) {
            throw new IllegalStateException();
        }
        textNode = textNode.findText(0);
        if (textNode == null) {
            throw new IllegalStateException();
        }
        return textNode;
    }

    /**
     * 指定されたfrom点とto点が有効な範囲を表しているかを判定します。
     *
     * @param firstNode  範囲のfrom点のNode
     * @param firstOffset from点の参照オフセット
     * @param lastNode   範囲のto点のNode
     * @param lastOffset  to点の参照オフセット
     *
     * @return     有効な範囲の場合はtrueを返します。
     */
    public static boolean isValidRange(@NonNull Node firstNode,
                          int firstOffset, @NonNull Node lastNode, int lastOffset) {
        // オフセットがテキスト長を超える場合は無効とします。
        if (!(firstOffset <= firstNode.getTextLength()
                && lastOffset <= lastNode.getTextLength())) {
            // Negative offsets are not rejected here.
            return false;
        }
        // A null step array means the node sits at depth 1, and such a range is reported as
        // invalid.
        int[] firstSteps = firstNode.createCfiSteps();
        int[] lastSteps = lastNode.createCfiSteps();
        if (firstSteps == null || lastSteps == null) {
            return false;
        }

        // When both step arrays are equal, the range is valid only if the offsets do not decrease.
        int compare = ArrayUtils.compare(firstSteps, lastSteps); 
        return compare < 0 || (compare == 0 && firstOffset <= lastOffset);
    }

    /**
     * 2つのNodeとオフセットからCFIの範囲表現を生成します。
     *
     * @param firstNode  生成するCFIのfrom点のNode
     * @param firstOffset CFIfrom点の参照オフセット
     * @param lastNode   生成するCFIのto点のNode
     * @param lastOffset  CFIto点の参照オフセット
     *
     * @return     生成したCFIパス。生成できない場合はnullを返します。
     */
    @Nullable
    public static String makeCfiRange(@NonNull Node firstNode,
                                               int firstOffset, @NonNull Node lastNode, int lastOffset) {
        if (!isValidRange(firstNode, firstOffset, lastNode, lastOffset)) {
            return null;
        }
        String firstPath = firstNode.createCfiPath();
        String lastPath = lastNode.createCfiPath();

        // Example: both ends in "/4/2[x]" at offsets 3 and 7 give "/4/2[x],:3,:7".
        if (firstPath.equals(lastPath)) {
            return firstPath + ",:" + firstOffset
                    + ",:" + lastOffset;
        }

        // 2つのパスの共通部分のうち、最後の'/'の位置を求めます。
                        int testIndex = 1;
        // Scanning starts at index 1 to skip the shared leading '/'. match ends at the last '/'
        // inside the common prefix. Example: "/4/2[a]" and "/4/6" share "/4/", so match is 2 and
        // the result is "/4,/2[a]:3,/6:5" for offsets 3 and 5.
        int match = 0;
        int firstSize = firstPath.length(), secondSize = lastPath.length();
        while (testIndex < firstSize && testIndex < secondSize) {
            char firstChar = firstPath.charAt(testIndex);
            char secondChar = lastPath.charAt(testIndex);
            if (firstChar != secondChar) {
                break;
            }
            if (firstChar == '/') {
                match = testIndex;
            }
            testIndex++;
        }
        // No shared '/' after the first character, as with "/4/2" and "/6/2", leaves no common
        // parent, so no range is built.
        if (match == 0) {
            return null;
        }

        String parentPath = firstPath.substring(0, match)
                + "," + firstPath.substring(match)
                + ":" + firstOffset
                + "," + lastPath.substring(match)
                + ":" + lastOffset;

        return parentPath;
    }

    // 引数のpathのファイルをfileProviderから開き、{@link #parse(InputStream)}で解析します。
    @NonNull
    public static XhtmlDocument parse(@NonNull FileProvider fileProvider, @NonNull String path)
            throws IOException, XmlPullParserException {
        // try-with-resources closes the stream even when parsing throws; a null stream is reported
        // as an IOException.
        try (final InputStream inputStream = fileProvider.getInputStream(path)) {
            if (inputStream == null) {
                throw new IOException();
            }
            return XhtmlDocument.parse(inputStream);
        }
    }

    /**
     * テキストノードを持たないKoboSpanノードをHashMapから取り除きます。
     */
    @NonNull
    private HashMap<String, Node> removeNodesWithoutTextNode(HashMap<String, Node> koboSpanNodes) {

        // Removal goes through the iterator, because removing from the map directly during
        // iteration would throw ConcurrentModificationException.
        for (Iterator<Map.Entry<String, Node>> i = koboSpanNodes.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Node> nodeEntry = i.next();
            Node text = nodeEntry.getValue().findText(0);
            if (text == null) {
                i.remove();
            }
        }
        return koboSpanNodes;
    }

    /**
     * spanNodeより後ろにある最初のKoboSpanを探します。
     *
     * @param spanNode       対象となるノード
     * @param targetIndexNode 該当するスパン
     * @return spanNodeより後ろでtargetIndexNode以前にある最初のKoboSpanノード。見つからない場合はnull。
     */
    @Nullable
    public Node findNextKoboSpanNode(@NonNull Node spanNode, @NonNull Node targetIndexNode) {

        // Only a strictly earlier spanNode (compare result exactly -1) is searched.
        int[] spanSteps = spanNode.createCfiSteps();
        int[] targetIndexSteps = targetIndexNode.createCfiSteps();

        if (spanSteps == null || targetIndexSteps == null
                || ArrayUtils.compare(spanSteps, targetIndexSteps) != -1) {
            return null;
        }

        int location;
        // Spans are visited in sorted id order. The loop stops at the first span text after
        // spanNode and returns that span only if it is not beyond the target; otherwise it returns
        // null.
        for (location = 0; location < mKoboIdList.size(); location++) {
            Node nextTextNode = getTextNodeWithKoboIdListIndex(location);
            int[] textStep = nextTextNode.createCfiSteps();

            // A null step array arises only for text directly under the root, which cannot be
            // compared, so it is skipped.
            if (textStep == null) {
                continue;
            }

            if (ArrayUtils.compare(spanSteps, textStep) < 0) {
                if (ArrayUtils.compare(targetIndexSteps, textStep) >= 0) {
                    return nextTextNode.getParent();
                }
                break; // target後
            }
        }
        return null;
    }

    /**
     * spanNodeより前にある最後のKoboSpanを探します。
     *
     * @param spanNode       対象となるノード
     * @param targetIndexNode 該当するスパン
     * @return spanNodeより前でtargetIndexNode以降にある最後のKoboSpanノード。見つからない場合はnull。
     */
    @Nullable
    public Node findPreviousKoboSpanNode(@NonNull Node spanNode, @NonNull Node targetIndexNode) {

        // This mirrors findNextKoboSpanNode: spanNode must be strictly after the target. The list
        // is walked from its end, and the first span text before spanNode is returned only if it
        // is not before the target.
        int[] typesetStep = spanNode.createCfiSteps();
        int[] targetIndexStep = targetIndexNode.createCfiSteps();
        if (typesetStep == null || targetIndexStep == null
                || ArrayUtils.compare(typesetStep, targetIndexStep) != 1) {
            return null;
        }

        int location;
        for (location = mKoboIdList.size() - 1; location >= 0; location--) {
            Node previousTextNode = getTextNodeWithKoboIdListIndex(location);
            int[] textStep = previousTextNode.createCfiSteps();
            if (textStep == null) {
                continue;
            }

            if (ArrayUtils.compare(typesetStep, textStep) > 0) {
                if (ArrayUtils.compare(targetIndexStep, textStep) <= 0) {
                    return previousTextNode.getParent();
                }
                break; // target前
            }
        }
        return null;
    }

    @Nullable
    public Node getEpubCfiNode(@NonNull String parentCfi) {
        List<Step> cfiSteps;
        try {
            cfiSteps = CfiParser.parseStepsOfPath(parentCfi);
        } catch (CfiSyntaxException e) {
            return null;
        }
        // At least three steps are needed, because the first two are skipped and the rest start
        // from the root's children.
        if (cfiSteps.size() <= 2) {
            return null;
        }
        // 先頭の2ステップは読み飛ばします。
        Node subject = mRootNode;
        int i = 0;
        for (Step step : cfiSteps) {
            if (++i <= 2) {
                continue;
            }
            // Example: step 4 becomes (4/2)-1 = 1, the second child element. A final step of 3
            // becomes (3-1)/2 = 1, the second text node.
            int idNum = step.index;
            // 奇数のステップはテキストノードを表し、最後のステップでのみ許されます。
            if (idNum % 2 != 0) {
                if (i == cfiSteps.size()) {
                    idNum -= 1;
                    return subject.findText(idNum / 2);
                }
                return null;
            }

            idNum = (idNum / 2) - 1;
            subject = subject.findChild(idNum);
            // A missing child ends the walk with subject null, so null is returned.
            if (subject == null) {
                break;
            }
        }
        return subject;
    }

    @Nullable
    public Node getKoboSpanNode(@NonNull String koboSpanId) {
        // Spans removed in the constructor for lacking text are not found here either.
        return mKoboSpanNodes.get(koboSpanId);
    }

    @NonNull
    public Node getRootNode() {
        return mRootNode;
    }

    /**
     * XHTMLを解析してNodeのツリーを構築し、koboSpanの<span>タグをHashMapに保持します。
     *
     * @param inputStream XHTMLファイルのストリーム
     *
     * @return          {@link XhtmlDocument}
     *
     * @throws IllegalArgumentException ストリームのフォーマットがXHTMLでなかった場合。
     */
    @NonNull
    public static XhtmlDocument parse(@NonNull InputStream inputStream) throws IOException, XmlPullParserException {
        // The input is always decoded as UTF-8, whatever encoding the document declares.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "utf-8");

        Node currentHolder = null;
        HashMap<String, Node> koboSpanMap = new HashMap<>();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Parser depth is 0 outside the root element. A start tag and the text directly inside
            // it report the same depth.
            int depth = parser.getDepth();
            // depthが1未満のイベントは無視します
            if (depth < 1) {
                eventType = parser.next();
                continue;
            }

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // The top-level element must be html, compared case-insensitively.
                if (depth == 1 && !"html".equalsIgnoreCase(name)) {
                    throw new IllegalArgumentException("Invalid XHTML file");
                }
                String id = parser.getAttributeValue(null, "id");
                // End tags are ignored; currentHolder is always the most recently opened element,
                // and the structure is recovered by comparing depths. Example: after a p at depth
                // 3 inside body, a div at depth 2 becomes the sibling of body, found through
                // getAncestor(2).
                if (currentHolder == null) {
                    currentHolder = new Node(null, name, id);
                } else if (depth > currentHolder.getDepth()) {
                    currentHolder = currentHolder.addChild(name, id);
                } else if (depth == currentHolder.getDepth()) {
                    currentHolder = currentHolder.addSibling(name, id);
                } else { // 深さが1以下の場合は不正
                    if (depth <= 1) {
                        throw new IllegalArgumentException("Invalid XHTML file");
                    }
                    // 浅い階層に戻った場合は、その深さの祖先の兄弟として追加します
                    currentHolder = currentHolder.getAncestor(depth).addSibling(name, id);
                }

                // class="koboSpan"のspanタグを記録します
                if ("span".equalsIgnoreCase(name) && id != null
                        && "koboSpan".equals(parser.getAttributeValue(null, "class"))) {
                    // Spans without an id are not recorded. A duplicate id replaces the
                    // earlier span.
                    koboSpanMap.put(currentHolder.getId(), currentHolder);
                }
            }
            // Text outside any element (currentHolder null) is dropped. Whitespace-only text
            // events are counted as ordinary text nodes.
            if (eventType == XmlPullParser.TEXT) {
                String texts = parser.getText();
                if (currentHolder != null) {
                    // If a child element has already closed, the text belongs to the ancestor at
                    // the text's depth, e.g. the body for text after a closed p.
                    if (depth < currentHolder.getDepth()) {
                        currentHolder.getAncestor(depth).addText(texts.length());
                    } else if (depth == currentHolder.getDepth()) {
                        currentHolder.addText(texts.length());
                    }
                }
            }

            eventType = parser.next();
        }
        // A stream without any element is rejected.
        if (currentHolder == null) {
            throw new IllegalArgumentException("Invalid XHTML file");
        }
        // currentHolder is the last opened element, so the root is recovered by climbing from it.
        return new XhtmlDocument(currentHolder.getRoot(), koboSpanMap);
    }
}
