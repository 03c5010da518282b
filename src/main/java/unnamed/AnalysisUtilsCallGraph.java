/*
 * Gathers static helpers for a call-graph analysis next to an Invoker that wraps the callees
 * needing a call-site handler. buildStages nests optional stages chosen by the options, and the
 * map and set factories keep insertion order. checkState and fail turn broken preconditions into
 * IllegalStateError. Both I/O helpers rethrow any failure unchecked through rethrow.
 * releaseCachedMemory reads the shared graphRef and stateRef and, under heap pressure, empties the
 * caches they still reach.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * The half of AnalysisUtils that serves a call-graph framework of another version: nothing calls it, and
 * its types are missing. Out of the build (see README).
 */
public final class AnalysisUtilsCallGraph implements Invoker {
   /**
    * Held weakly so this class never keeps the lookup alive; releaseCachedMemory skips it when it
    * is null or already cleared.
    */
   public static WeakReference<FunctionLookup> graphRef;
   /**
    * Weak like graphRef; releaseCachedMemory empties both resource collections of the state it
    * still reaches.
    */
   public static WeakReference<CacheState> stateRef;

   /**
    * Builds from the innermost stage outward, so each enabled option wraps what came before; with
    * every option on and a positive limit the nesting runs Combined, ExtraEntry, Extra,
    * LookupEntry, LookupPrep with Lookup, Limit, then EmptyStage.
    */
   public static Stage buildStages(FunctionLookup lookup, AnalysisOptions options, AnalysisContext context) {
      if (options == null)
         throw new IllegalArgumentException("null options");
      Stage stage = new EmptyStage();
      if (options.settings.limit > 0)
         stage = new StageChain(new LimitStage(options, context), stage);
      if (!options.settings.skipLookup)
         stage = new StageChain(new LookupEntryStage(), new StageChain(new StageChain(new LookupPrepStage(), new LookupStage(lookup)), stage));
      if (!options.settings.skipExtra)
         stage = new StageChain(new ExtraEntryStage(), new StageChain(new ExtraStage(), stage));
      if (!options.settings.skipLookup && !options.settings.skipExtra)
         stage = new StageChain(new CombinedStage(), stage);
      return stage;
   }

   /**
    * Returns a WrappedCallHandler only for an executable callee flagged needsWrapper, built from
    * the successor edge and the caller's context; for any other callee it returns null.
    */
   @Override
   public final InvokeResult createCallHandler(CallGraphNode from, CallGraphEdge successor, Resolution rWrapper, Value[] args) {
      if (rWrapper == null)
         throw new IllegalArgumentException("callee is null");
      if (rWrapper.isExecutable() && ((ExecutableCallee) rWrapper).needsWrapper) {
         CallSiteHandler handler = new CallSiteHandler(successor, from.getContext());
         return new WrappedCallHandler(handler);
      }
      return null;
   }

   @Override
   public final Outcome emptyResult(CallGraphNode from, CallGraphEdge successor) {
      return Outcomes.EMPTY;
   }

   /**
    * Finds the position of value among the items coll holds for key, comparing by identity rather
    * than equals; with items a, b, c and value b it returns 1, and an absent value ends in
    * IllegalStateError once the items run out.
    */
   public static <I, T extends IndexedItem<I>> int indexOf(IndexedCollection<I, T> coll, T key, T value) {
      int index = 0;
      Iterator result = IterableUtils.toIterable(coll.itemsOf(key)).iterator();
      Object it;
      do {
         if (!result.hasNext())
            throw new IllegalStateError();
         it = result.next();
         if (it == value)
            return index;
         ++index;
      } while (true);
   }

   /**
    * Reads the TARGET entry: null when it is absent, the target field for a ResultHolder,
    * getTarget for a Value, and fail for any other kind.
    */
   public static ResolveOptions extractTarget(InvokeResult c) {
      if (c == null) {
         throw new IllegalArgumentException("c is null");
      } else {
         ResultValue result;
         if ((result = c.get(ResultKey.TARGET)) == null) {
            return null;
         } else if (result instanceof ResultHolder) {
            return ((ResultHolder) result).target;
         } else if (result instanceof Value) {
            return ((Value) result).getTarget();
         } else {
            fail("Unexpected: " + result.getClass());
            return null;
         }
      }
   }

   /**
    * The declared type is HashMap, but the map is a LinkedHashMap, so iteration follows insertion
    * order; size is only the initial capacity.
    */
   public static <K, V> HashMap<K, V> newLinkedHashMap(int size) {
      return new LinkedHashMap(size);
   }

   public static <K, V> HashMap<K, V> copyLinkedHashMap(Map<K, V> t) {
      if (t == null)
         throw new IllegalArgumentException("null t");
      return new LinkedHashMap(t);
   }

   public static <T> HashSet<T> newLinkedHashSet(int size) {
      return new LinkedHashSet(size);
   }

   public static <T> HashSet<T> copyLinkedHashSet(Collection<T> s) {
      if (s == null)
         throw new IllegalArgumentException("null s");
      return new LinkedHashSet(s);
   }

   public static void checkState(boolean test, String message) {
      if (!test)
         throw new IllegalStateError(message);
   }

   public static void checkState(boolean test) {
      if (!test)
         throw new IllegalStateError();
   }

   public static void fail(String message) {
      throw new IllegalStateError(message);
   }

   public static <T> SeqCollection<T> wrapSeq(SeqCollection<T> delegate) {
      return new SeqWrapper(delegate);
   }

   public static <T> IterCollection<T> wrapIter(IterCollection<T> delegate) {
      return (IterCollection) (delegate instanceof SeqCollection ? new SeqWrapper((SeqCollection) delegate) : new IterWrapper(delegate));
   }

   /**
    * Runs the collection's elements through the view iterateWith builds on source and keeps each
    * distinct element once, at its first position, so x, y, x gives x, y.
    */
   public static <T> Set<T> collectUnique(IterCollection<T> source, Collection<? extends T> collection) {
      if (collection == null) {
         throw new IllegalArgumentException("C is null");
      } else {
         LinkedHashSet target = new LinkedHashSet();
         Iterator iterator = iterateWith(source, collection.iterator());
         while (iterator.hasNext()) {
            Object t = iterator.next();
            target.add(t);
         }
         return target;
      }
   }

   /**
    * A SeqCollection source gets a SeqIterView and any other source, null included, an
    * IterableView; only a null iterator is refused.
    */
   public static <T> IterView<T> iterateWith(IterCollection<T> source, Iterator<? extends T> iter) {
      if (iter == null) {
         throw new IllegalArgumentException("null ie");
      } else {
         return (IterView<T>) (source instanceof SeqCollection ?
               new SeqIterView((SeqCollection) source, iter) :
               new IterableView(source, iter));
      }
   }

   // counts the set bits of the value
   public static int bitCount(int s) {
      int pairs;
      // Each step adds neighbouring bit fields twice as wide as the step before, from pairs up to
      // bytes; the total, at most 32, lands in the low byte the final mask keeps, so 4096 gives 1.
      pairs = (s & 1431655765) + (s >>> 1 & 1431655765);
      s = (pairs & 858993459) + (pairs >>> 2 & 858993459);
      s = (s & 252645135) + (s >>> 4 & 252645135);
      s += s >>> 8;
      s += s >>> 16;
      return s & 255;
   }

   /**
    * Reads only while available reports bytes and sizes each buffer by that count, so the result
    * holds what the stream reports as available, and is empty when it reports nothing at first.
    */
   public static byte[] readAllBytes(InputStream in) {
      if (in == null)
         throw new IllegalArgumentException("in == null");
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         while (in.available() > 0) {
            byte[] buff = new byte[in.available()];
            in.read(buff);
            output.write(buff);
         }
         return output.toByteArray();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Copies in 1024-byte chunks until read returns -1, closes that input and returns the same
    * file; with no streams the index fails and is rethrown like any other error.
    */
   public static File writeStreamsToFile(File file, InputStream... ins) {
      try (FileOutputStream output = new FileOutputStream(file)) {
         byte[] buffer = new byte[1024];
         // only the first stream is copied
         InputStream inputStream = ins[0];
         int len;
         while ((len = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, len);
         }
         inputStream.close();
         return file;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Returns the shift that gives 4096: bitCount first checks it has one set bit, then bit doubles
    * 1, 2, 4 and so on until it equals 4096 at i = 12.
    */
   public static int pageSizeBits() {
      boolean assertion;
      if (assertion = bitCount(4096) == 1) {
         int bit = 1;
         for (int i = 0; i < 31; ++i) {
            if (bit == 4096)
               return i;

            bit <<= 1;
         }
         throw new IllegalStateError();
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Puts bits in the upper 32 bits and offset in the lower; combineInts(1, 2) gives 4294967298,
    * and a negative offset is widened with its sign, which sets every upper bit.
    */
   public static long combineInts(int bits, int offset) {
      return (long) bits << 32 | (long) offset;
   }

   public static Object newSoftRef(Object o) {
      return new SoftReference(o);
   }

   /**
    * Null passes through as null; a reference whose referent the collector has cleared also gives
    * null.
    */
   public static Object unwrapSoftRef(Object o) {
      if (o == null)
         return null;
      if (!(o instanceof SoftReference))
         throw new IllegalArgumentException("not ( reference instanceof java.lang.ref.SoftReference ) ");
      return ((SoftReference) o).get();
   }

   // drops cached data once at least half of the heap is in use
   public static void releaseCachedMemory() {
      CacheStateType state = null;
      FunctionLookup lookup = null;
      // Measures against the heap currently allocated, not the maximum, so with 200 MB total and
      // 120 MB free the use is 0.4 and the method returns at once.
      float used = 1.0F - (float) Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();
      if (used < 0.5F)
         return;
      if (stateRef != null)
         state = (CacheState) stateRef.get();
      if (state != null) {
         ResourcePair resources = state.resources;
         resources.primary.clear();
         resources.secondary.clear();
      }
      if (graphRef != null)
         lookup = (FunctionLookup) graphRef.get();
      if (lookup != null) {
         Iterator iterator = lookup.iterator();
         while (iterator.hasNext()) {
            ResolveOptions options;
            // A resolve option that is an ExpandableNode clears its own cache; for any other, each
            // ClearableNode among its resolutions has its cached value set to null.
            if ((options = (ResolveOptions) iterator.next()) instanceof ExpandableNode) {
               ((ExpandableNode) options).clearCache();
            } else {
               Iterator resolutions = options.getResolutions().iterator();
               while (resolutions.hasNext()) {
                  Resolution resolution = (Resolution) resolutions.next();
                  if (resolution instanceof ClearableNode)
                     if (((ClearableNode) resolution).cached != null)
                        ((ClearableNode) resolution).cached = null;
               }
            }
         }
      }
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The return type lets callers write throw rethrow(e), so the compiler sees the path end; T
      // is inferred as RuntimeException there, and the erased cast lets the original throwable
      // leave unchanged.
      throw (T) thrown;
   }
}
