/*
 * Wraps another StreamOpener and rewrites an OPF package document before handing it out. The
 * rewrite applies to a path ending in ".opf" when an OpfCustomizer supplies a delete predicate.
 * openContent parses the OPF into a DOM, maps manifest item ids to hrefs, removes each spine
 * itemref whose href the predicate accepts, and serializes the result through
 * createInputStreamFromDomDocument. The resulting bytes, or an empty array after a failure, stay
 * in mByteStreamCache and are replayed on later .opf requests. All other requests get the
 * underlying stream unchanged.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.Predicate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** EpubContainer で ePub の OPF に対する前処理を行う */
public class EpubStreamOpener implements StreamOpener {
  public final StreamOpener mStreamOpener;
  /**
   * Read once per openContent call. Once mByteStreamCache is filled, a different predicate no
   * longer changes the .opf output, but setting the customizer to null returns the raw stream
   * again.
   */
  public OpfCustomizer mOpfCustomizer;
  /** 展開後の OPF 内容をキャッシュしておくためのバッファ */
  public byte[] mByteStreamCache;	// EpubStreamOpener.openContent() が複数呼ばれても対応できるように preserve する

  /**
   * @param opener 実データを提供する opener
   */
  public EpubStreamOpener(@NonNull StreamOpener opener) {
    mStreamOpener = opener;
  }

  /**
   * @param factory parser factory
   * @param feature feature name to turn off where the parser supports it
   */
  private static void disableFeature(@NonNull DocumentBuilderFactory factory, @NonNull String feature) {
    try {
      // setFeature throws for features the parser does not recognize; ignoring that lets the
      // remaining settings still be applied.
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException e) {
      // The parser does not support this feature.
    }
  }

  /**
   * @param description DOM document
   */
  @NonNull
  private InputStream createInputStreamFromDomDocument(@NonNull Document description) throws TransformerException {
    Source source = new DOMSource(description);
    // newTransformer() without a stylesheet gives an identity copy of the document.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Writing UTF-16 lets the next step decode the output without loss, and the XML declaration
    // the transformer emits names UTF-16.
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
    transformer.transform(source, new StreamResult(output));
    // replaceFirst rewrites the first "UTF-16", which is the encoding attribute of the XML
    // declaration, so the declared encoding matches the UTF-8 bytes produced.
    try {
      // バイトストリームを UTF-16 から UTF-8 に変換する
      mByteStreamCache = output.toString("UTF-16").replaceFirst("UTF-16", "UTF-8")
            .getBytes(StandardCharsets.UTF_8);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException();
    }
    return new ByteArrayInputStream(mByteStreamCache);
  }

  @Override
  @NonNull
  public InputStream openContent(@NonNull String path) throws IOException {
    InputStream stream = mStreamOpener.openContent(path);

    OpfCustomizer customizer = mOpfCustomizer;
    // Only names ending in ".opf" are rewritten, and only with a customizer set; every other path
    // takes the else branch.
    if (path.endsWith(".opf") && (customizer != null)) {
      Predicate<String> deleteSpineItemrefPredicate = customizer.getDeleteSpineItemrefPredicate();
      if (null == deleteSpineItemrefPredicate) {
        return stream;
      }

      // One cached result serves every .opf path, so a later call returns the first rewrite, or
      // the empty failure result, as a fresh stream.
      if (mByteStreamCache != null) {
        return new ByteArrayInputStream(mByteStreamCache);
      }

      // External entities and external DTD loading are switched off where supported, and the
      // resolver answers any remaining external reference with empty content, so only the OPF
      // bytes are read.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringComments(true);
      factory.setNamespaceAware(true);
      disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
      disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
      disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
      factory.setXIncludeAware(false);
      try {
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // An IOException from parse is not caught and reaches the caller; the finally block still
        // closes the stream, and nothing is cached.
        Document description = builder.parse(stream);

        // item タグ群をパースして、itemID と href の mapping(=spineItemrefIdMap) を生成する
        NodeList manifestItems = description.getElementsByTagName("item");
        // Items missing id or href are skipped, and a duplicate id keeps the later href. Example:
        // <item id="c1" href="ch1.xhtml"/> maps c1 to ch1.xhtml.
        Map<String, String> spineItemrefIdMap = new HashMap<>();
        for (int n = 0; n < manifestItems.getLength(); n++) {
          Node item = manifestItems.item(n);
          if (item.hasAttributes()) {
            Node id = item.getAttributes().getNamedItem("id");
            if ((null == id) || (null == id.getNodeValue())) {
              continue;
            }

            Node href = item.getAttributes().getNamedItem("href");
            if ((null == href) || (null == href.getNodeValue())) {
              continue;
            }

            spineItemrefIdMap.put(id.getNodeValue(), href.getNodeValue());
          }
        }

        NodeList spines = description.getElementsByTagName("spine");
        // With zero or several spines there is no single parent to remove itemrefs from, so the
        // document is re-encoded and cached unchanged.
        if (spines.getLength() != 1) {
          return createInputStreamFromDomDocument(description);
        }

        NodeList itemrefs = description.getElementsByTagName("itemref");
        // getElementsByTagName returns a live NodeList, so removing an itemref shifts the later
        // ones down one index and the index is stepped back after each removal.
        for (int i = 0; i < itemrefs.getLength(); i++) {
          Node item = itemrefs.item(i);
          if (!item.hasAttributes()) {
            continue;
          }

          Node idref = item.getAttributes().getNamedItem("idref");
          if (idref == null) {
            continue;
          }

          // An idref with no manifest match leaves its itemref in place. For example, idref="c1"
          // resolves to ch1.xhtml, which is then tested by the predicate.
          String href = spineItemrefIdMap.get(idref.getNodeValue());
          if (href == null) {
            continue;
          }

          if(!deleteSpineItemrefPredicate.test(href)) {
            continue;
          }

          spines.item(0).removeChild(item);
          i--;
        }
        return createInputStreamFromDomDocument(description);
      } catch (ParserConfigurationException e1) {
        // factory.newDocumentBuilder() に失敗したため、
        // 空の inputstream を返して、オリジナルの opf は参照しないようにする。
        mByteStreamCache = new byte[0];
        // Because the empty array is cached, later .opf requests also get empty content instead of
        // retrying.
        return new ByteArrayInputStream(mByteStreamCache);
      } catch (TransformerException e) {
        // createInputStreamFromDomDocument で編集された document の変換に失敗したため、空のinputstreamを返して、オリジナルのopfは参照しないようにする。
        mByteStreamCache = new byte[0];
        return new ByteArrayInputStream(mByteStreamCache);
      } catch (SAXException e) {
        // document のパースに失敗し、DOM object を生成できなかったケース
        mByteStreamCache = new byte[0];
        return new ByteArrayInputStream(mByteStreamCache);
      } finally {
        try {
          // The source stream is closed on every exit from the parse path, since the caller
          // receives an in-memory stream instead.
          stream.close();
        } catch (IOException exception) {
          // Just ignore this exception.
        }
      }
    } else {
      return stream;
    }
  }

  /**
   * 個別に Container に対する追加の処理を引き渡す
   * EpubStreamOpener#openContent() を呼び出す前に設定すること
   *
   * @param opfCustomizer Container に対して行う追加の処理を実装したオブジェクト
   */
  public void setOpfCustomizer(@Nullable OpfCustomizer opfCustomizer) {
    mOpfCustomizer = opfCustomizer;
  }
}
