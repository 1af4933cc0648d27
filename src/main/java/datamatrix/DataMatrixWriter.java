/*
 * Encodes a string as a Data Matrix symbol and returns it as a BitMatrix. The public encode checks
 * its arguments, reads optional shape and size hints, turns the text into codewords, picks a
 * symbol size, adds error correction and places the bits into the data area. encodeMatrix then
 * wraps each data region with its edge modules, and scaleBitMatrix enlarges the result by one
 * whole-number factor and centres it in the requested size.
 */
package datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * This object renders a Data Matrix code as a BitMatrix.
 * The boolean true is interpreted as a black bit, and false is interpreted
 * as a white bit.
 */
public final class DataMatrixWriter implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                             BarcodeFormat format,
                             int width,
                             int height,
                             Map<EncodeHintType,?> hints) {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    // Zero is accepted: a request smaller than the symbol on either axis makes scaleBitMatrix
    // return the symbol at one pixel per module.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
    }

    Dimension minSize = null;
    Dimension maxSize = null;
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    // Hints are optional; each missing key keeps the default, and a value of the wrong type fails
    // the cast with ClassCastException.
    if (hints != null) {
      SymbolShapeHint requestShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestShape != null) {
        shape = requestShape;
      }
      Dimension requestMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestMinSize != null) {
        minSize = requestMinSize;
      }
      Dimension requestMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestMaxSize != null) {
        maxSize = requestMaxSize;
      }
    }

    String codewords = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

    // Picks a symbol large enough for the codeword count under the same shape and size limits; the
    // final true makes the lookup throw rather than return null when none fits.
    SymbolInfo symbolInfo =
        SymbolInfo.lookup(codewords.length(), shape, minSize, maxSize, true);

    // Appends the error correction codewords that the chosen symbol size calls for.
    String encoded = ErrorCorrection.encodeECC200(codewords, symbolInfo);
    // place() must run before encodeMatrix reads getBit; the placement covers only the data area,
    // without edge modules.
    DefaultPlacement placement =
        new DefaultPlacement(encoded, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
    placement.place();
    return encodeMatrix(placement, symbolInfo,width, height);

  }

  private static BitMatrix encodeMatrix(DefaultPlacement placement,
      SymbolInfo symbolInfo, int width, int height) {
    // Data dimensions exclude the edges, while getSymbolWidth and getSymbolHeight include two
    // extra modules per region on each axis; for example, one region of data width 8 gives 1 + 8 +
    // 1 = 10 columns.
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();
    ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(),
            symbolInfo.getSymbolHeight());

    // matrixY runs ahead of y because one edge row is inserted above and one below each band of
    // matrixHeight data rows.
    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      if ((y % symbolInfo.matrixHeight) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      // matrixX likewise gains a solid left column before, and an alternating right column after,
      // each run of matrixWidth data columns.
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.matrixWidth) == 0) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.set(matrixX, matrixY, placement.getBit(x ,y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
          matrix.set(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }
    return scaleBitMatrix(matrix, width, height);
  }

  // Note that input matrix uses width x height coordinates
  private static BitMatrix scaleBitMatrix(ByteMatrix input,
                                        int requestedWidth,
                                        int requestedHeight) {

    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();

    // Add quiet zone and calculate render width and height
    int qtWidth = Math.max(requestedWidth, inputWidth);
    int qtHeight = Math.max(requestedHeight, inputHeight);
    // One common integer factor keeps modules square; for a 10x10 symbol and a 35x25 request,
    // multiple is min(3, 2) = 2, leaving 15 and 5 spare pixels, so leftPadding is 7 and topPadding
    // is 2.
    int multiple = Math.min(qtWidth / inputWidth, qtHeight / inputHeight);

    int leftPadding = (qtWidth - (inputWidth * multiple)) / 2;
    int topPadding = (qtHeight - (inputHeight * multiple)) / 2;

    BitMatrix output;

    // Padding includes both the quiet zone and the extra white pixels to
    // accommodate the requested dimensions.
    if (requestedHeight < inputHeight || requestedWidth < inputWidth) {
      output = new BitMatrix(inputWidth, inputHeight);
      leftPadding = 0;
      topPadding = 0;
    } else {
      output = new BitMatrix(qtWidth, qtHeight);
    }

    output.clear();

    // Each module whose value is 1 becomes a multiple-by-multiple black block at its padded,
    // scaled position; all other pixels stay white.
    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY ,multiple, multiple);
        }
      }
    }

    return output;

  }

}
