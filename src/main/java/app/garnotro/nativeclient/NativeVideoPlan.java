package app.garnotro.nativeclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class NativeVideoPlan {
    static final long MAX_BYTES = 500_000_000L;
    final long size;
    final int blockBytes;
    final int partsPerBlock;
    final List<Integer> missing;
    final int committedBytes;

    NativeVideoPlan(long declaredSize, int partBytes, int blockBytes,
                    int partsPerBlock, Set<Integer> durableBlocks) {
        // Only the 6000/30000/6000-or-60000 shape is accepted, so partsPerBlock is 5 or 10.
        if (declaredSize < 1 || declaredSize > MAX_BYTES
                || partBytes != 6000
                || (blockBytes != 30000
                && blockBytes != 60000)
                || partsPerBlock != blockBytes / 6000
                || durableBlocks == null) {
            throw new IllegalArgumentException("视频传输参数无效");
        }
        size = declaredSize;
        this.blockBytes = blockBytes;
        this.partsPerBlock = partsPerBlock;
        // Ceiling division: 65000 bytes in 30000-byte blocks gives 3 blocks, and the last holds
        // 5000. At most 16667 blocks, so the int cast holds.
        int total = (int) ((declaredSize + blockBytes - 1L) / blockBytes);
        // A set larger than the block count cannot be valid. The loop below rejects indexes
        // outside 0 to total-1.
        if (durableBlocks.size() > total) {
            throw new IllegalArgumentException("视频续传记录无效");
        }
        for (Integer block : durableBlocks) {
            int index = block;
            if (index < 0 || index >= total) {
                throw new IllegalArgumentException("视频续传记录无效");
            }
        }
        List<Integer> pending = new ArrayList<>();
        int committed = 0;
        for (int index = 0; index < total; index += 1) {
            if (durableBlocks.contains(index)) {
                // The sum is at most MAX_BYTES (500M), which fits in an int.
                committed += length(index);
            } else {
                pending.add(index);
            }
        }
        missing = Collections.unmodifiableList(pending);
        committedBytes = committed;
    }

    int length(int block) {
        if (block < 0 || block >= (size + blockBytes - 1L) / blockBytes) {
            throw new IllegalArgumentException("视频块位置无效");
        }
        // Every block is full except possibly the last, which gets the remainder.
        return (int) Math.min(blockBytes, size - (long) block * blockBytes);
    }

    int part(int block) {
        // Validates the block index before mapping it to its first part.
        length(block);
        // Block 3 with 10 parts per block starts at part 30.
        return block * partsPerBlock;
    }
}
