/*
 * Turns a square ARGB pixel array into a palette-indexed PNG of at most 8192 bytes, with alpha
 * discarded. encode works through a fixed ladder of output sides and palette sizes. For each step
 * it builds a palette by median cut from a 96 by 96 sample and maps every output pixel to its
 * nearest palette colour. It then deflates the raster and wraps it in PNG chunks, returning the
 * first result that fits and throwing if none does.
 */
package app.garnotro.nativeclient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class NativeAvatarPng {
  private NativeAvatarPng() {
  }

  static byte[] encode(int[] pixels, int size) throws IOException {
    // The range checks run first, so size * size is only computed for sizes up to 512 and cannot
    // overflow.
    if (size < 1 || size > 512 || pixels.length != size * size) {
      throw new IOException("\u5934\u50cf\u9884\u89c8\u5c3a\u5bf8\u4e0d\u6b63\u786e");
    }
    // Each step is { image side, palette size }; tried in order until the PNG fits.
    int[][] steps = {{192, 256}, {160, 128}, {128, 64}, {96, 32}, {64, 16}};
    Map<Integer, List<int[]>> palettes = new HashMap<>();
    for (int index = 0; index < steps.length; index += 1) {
      int[] step = steps[index];
      List<int[]> colors = palettes.get(step[1]);
      if (colors == null) {
        colors = palette(pixels, size, step[1]);
        palettes.put(step[1], colors);
      }
      // Each row starts with a filter-type byte left at zero (no filter), so a side of 192 needs
      // 192 * 193 bytes.
      byte[] raster = new byte[step[0] * (step[0] + 1)];
      Map<Integer, Integer> nearest = new HashMap<>();
      for (int y = 0; y < step[0]; y += 1) {
        for (int x = 0; x < step[0]; x += 1) {
          // Nearest-neighbour sampling: with size 512 and side 192, output row 191 reads source
          // row 191 * 512 / 192 = 509.
          int source = pixels[
              Math.min(size - 1, y * size / step[0]) * size
                  + Math.min(size - 1, x * size / step[0])];
          int rgb = source & 0xffffff;
          // Matches are cached per RGB value within this step, because many pixels share a colour.
          Integer match = nearest.get(rgb);
          if (match == null) {
            int red = (rgb >> 16) & 0xff;
            int green = (rgb >> 8) & 0xff;
            int blue = rgb & 0xff;
            int selected = 0;
            int distance = Integer.MAX_VALUE;
            for (int entry = 0; entry < colors.size(); entry += 1) {
              int[] candidate = colors.get(entry);
              int fit = (candidate[0] - red) * (candidate[0] - red)
                  + (candidate[1] - green) * (candidate[1] - green)
                  + (candidate[2] - blue) * (candidate[2] - blue);
              // The strict comparison keeps the lowest-index entry when two entries are at the
              // same squared RGB distance.
              if (fit < distance) {
                selected = entry;
                distance = fit;
              }
            }
            match = selected;
            nearest.put(rgb, match);
          }
          raster[y * (step[0] + 1) + x + 1] = (byte) match.intValue();
        }
      }
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
      try (DeflaterOutputStream output = new DeflaterOutputStream(compressed, compressor)) {
        output.write(raster);
      } finally {
        // DeflaterOutputStream does not end a deflater it was given, so its native memory is
        // released here. The stream was already closed, which finishes the compressed data.
        compressor.end();
      }
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      result.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream headerData = new DataOutputStream(header);
      headerData.writeInt(step[0]);
      headerData.writeInt(step[0]);
      // Bit depth 8 and colour type 3 (indexed), followed by the default compression, filter and
      // interlace methods.
      headerData.write(new byte[] {8, 3, 0, 0, 0});
      chunk(result, "IHDR", header.toByteArray());
      // The palette can have fewer entries than requested when median cut stops early; raster
      // indices only refer to entries that exist.
      byte[] palette = new byte[colors.size() * 3];
      for (int entry = 0; entry < colors.size(); entry += 1) {
        for (int channel = 0; channel < 3; channel += 1) {
          palette[entry * 3 + channel] = (byte) colors.get(entry)[channel];
        }
      }
      chunk(result, "PLTE", palette);
      chunk(result, "IDAT", compressed.toByteArray());
      chunk(result, "IEND", new byte[0]);
      // The signature and all chunk framing count towards the 8192-byte limit; a larger result
      // falls through to the next, smaller step.
      if (result.size() <= 8192) {
        return result.toByteArray();
      }
    }
    throw new IOException("\u5934\u50cf\u56fe\u7247\u8fc7\u5927\uff0c\u8bf7\u6362\u4e00\u5f20\u56fe\u7247");
  }

  /**
   * Median cut picks the group whose widest channel range times the square root of its size is
   * largest. For example, 9216 samples spanning 200 in red score 200 * 96 = 19200. It sorts that
   * group on that channel and halves it at the median. It stops at count groups, and each group
   * becomes its rounded mean colour.
   */
  private static List<int[]> palette(int[] pixels, int size, int count) {
    List<int[]> values = new ArrayList<>();
    for (int y = 0; y < 96; y += 1) {
      for (int x = 0; x < 96; x += 1) {
        int source = pixels[Math.min(size - 1, y * size / 96) * size + Math.min(size - 1, x * size / 96)];
        values.add(new int[] { (source >> 16) & 0xff, (source >> 8) & 0xff, source & 0xff });
      }
    }
    List<List<int[]>> groups = new ArrayList<>();
    groups.add(values);
    while (groups.size() < count) {
      int target = -1;
      int channel = 0;
      double spread = -1;
      for (int index = 0; index < groups.size(); index += 1) {
        List<int[]> group = groups.get(index);
        if (group.size() < 2) {
          continue;
        }
        for (int current = 0; current < 3; current += 1) {
          int low = 255;
          int high = 0;
          for (int[] value : group) {
            low = Math.min(low, value[current]);
            high = Math.max(high, value[current]);
          }
          double score = (high - low) * Math.sqrt(group.size());
          if (score > spread) {
            target = index;
            channel = current;
            spread = score;
          }
        }
      }
      // Nothing is left to split: every group has a single sample or no spread on any channel.
      if (target < 0 || spread <= 0) {
        break;
      }
      List<int[]> group = groups.remove(target);
      int property = channel;
      group.sort(Comparator.comparingInt(value -> value[property]));
      // Only groups with two or more members are split, so both halves are non-empty and the mean
      // below never divides by zero.
      int middle = group.size() / 2;
      groups.add(new ArrayList<>(group.subList(0, middle)));
      groups.add(new ArrayList<>(group.subList(middle, group.size())));
    }
    List<int[]> result = new ArrayList<>();
    for (List<int[]> group : groups) {
      int[] color = new int[3];
      for (int channel = 0; channel < 3; channel += 1) {
        long total = 0;
        for (int[] value : group) {
          total += value[channel];
        }
        color[channel] = (int) Math.round((double) total / group.size());
      }
      result.add(color);
    }
    return result;
  }

  private static void chunk(OutputStream output, String type, byte[] data) throws IOException {
    DataOutputStream frame = new DataOutputStream(output);
    byte[] name = type.getBytes(StandardCharsets.US_ASCII);
    // A chunk is its length, type, data, then a CRC-32 over type and data; the int cast keeps the
    // CRC's low 32 bits for writeInt.
    frame.writeInt(data.length);
    frame.write(name);
    frame.write(data);
    CRC32 checksum = new CRC32();
    checksum.update(name);
    checksum.update(data);
    frame.writeInt((int) checksum.getValue());
  }
}
