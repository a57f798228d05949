package com.lorridor.core.kpsdk.preferences.descriptors;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.lang.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The KPSDK boards representation, kept as a flat collection of board records.
 */
public class SdkBoardsDescriptor {
	/**
	 * The public constructor keeps the given collection itself, so later changes the caller makes
	 * to it show up here.
	 */
	@NonNull
	private final Collection<SdkBoardDescriptor> boards;

	/*package*/SdkBoardsDescriptor() {
		boards = new ArrayList<SdkBoardDescriptor>();
	}

	public SdkBoardsDescriptor(@NonNull Collection<SdkBoardDescriptor> boards) {
		this.boards = boards;
	}

	@NonNull
	public Collection<String> getSdkBoardDescriptorNames() {
		// Names are deduplicated, and several boards may share one name (see
		// getSdkBoardDescriptors(String)).
		Set<String> names = new HashSet<String>();
		for (SdkBoardDescriptor descriptor : boards) {
			names.add(descriptor.getName());
		}
		return names;
	}

	@NonNull
	public Collection<String> getSdkBoardDescriptorPexNames() {
		// Pex names are nullable, so the set may hold null.
		Set<String> names = new HashSet<String>();
		for (SdkBoardDescriptor descriptor : boards) {
			names.add(descriptor.getPexName());
		}
		return names;
	}

	@NonNull
	public Collection<SdkBoardDescriptor> getSdkBoardDescriptors() {
		return CollectionsUtils.unmodifiableCollection(boards);
	}

	@NonNull
	public Collection<SdkBoardDescriptor> getSdkBoardDescriptors(@NonNull String name) {
		// Builds a fresh list of every board with this name; it is empty if none match.
		Collection<SdkBoardDescriptor> descriptors = new ArrayList<SdkBoardDescriptor>();
		for (SdkBoardDescriptor descriptor : boards) {
			if (descriptor.getName().equals(name)) {
				descriptors.add(descriptor);
			}
		}
		return descriptors;
	}

	@Nullable
	public SdkBoardDescriptor getSdkBoardDescriptorByPexName(@NonNull String pexName) {
		// Returns the first match in collection order. Boards without a pex name never match.
		for (SdkBoardDescriptor descriptor : boards) {
			if (pexName.equals(descriptor.getPexName())) {
				return descriptor;
			}
		}
		return null;
	}

	/*package*/void resolveBoardProcessors(@NonNull SdkDevicesDescriptor devices) {
		// Overwrites any processor set through the builder with the result of the package-name
		// lookup.
		for (SdkBoardDescriptor board : boards) {
			board.setProcessor(devices.getSdkDeviceDescriptorByPackageName(board.getPackageName()));
		}
	}

	/**
	 * A single board record.
	 * <p>
	 * Combines the SDK board information with the additional information that PEx requires (pex name, user name and
	 * the resolved processor).
	 */
	public static class SdkBoardDescriptor {
		public static class SdkBoardSource extends BaseSdkSource {
			public SdkBoardSource(@NonNull String path, @NonNull String fileMask) {
				super(path, fileMask);
			}

			public SdkBoardSource(@NonNull String source) {
				super(source);
			}
		}

		public static class Builder {
			@NonNull
			private final String name;
			@NonNull
			private final String packageName;
			@Nullable
			private String pexName;
			@Nullable
			private String userName;
			@Nullable
			private SdkDeviceDescriptor processor;
			/**
			 * build() passes a copy of this collection to the board, so sources added after
			 * build() do not appear in boards already built.
			 */
			@NonNull
			private Collection<SdkBoardSource> boardSources = new ArrayList<SdkBoardSource>();

			public Builder(@NonNull String name, @NonNull String packageName) {
				this.name = name;
				this.packageName = packageName;
			}

			@NonNull
			public Builder setUserName(@Nullable String userName) {
				this.userName = userName;
				return this;
			}

			@NonNull
			public Builder setProcessor(@Nullable SdkDeviceDescriptor processor) {
				this.processor = processor;
				return this;
			}

			@NonNull
			public Builder setPexName(@Nullable String pexName) {
				this.pexName = pexName;
				return this;
			}

			@NonNull
			public Builder addBoardSource(@NonNull String source) {
				boardSources.add(new SdkBoardSource(source));
				return this;
			}

			@NonNull
			public Builder addBoardSource(@NonNull String path, @NonNull String fileMask) {
				boardSources.add(new SdkBoardSource(path, fileMask));
				return this;
			}

			@NonNull
			public SdkBoardDescriptor build() {
				// The constructor takes only the required fields; the optional ones are set
				// afterwards.
				SdkBoardDescriptor board = new SdkBoardDescriptor(name, packageName, new ArrayList<SdkBoardSource>(boardSources));
				board.setPexName(pexName);
				board.setUserName(userName);
				board.setProcessor(processor);
				return board;
			}
		}

		@NonNull
		private final String packageName;
		@NonNull
		private final String name;
		@NonNull
		private Collection<SdkBoardSource> boardSources;
		@Nullable
		private String pexName;
		@Nullable
		private String userName;
		@Nullable
		private SdkDeviceDescriptor processor;

		/*package*/SdkBoardDescriptor(@NonNull String name, @NonNull String packageName, @NonNull Collection<SdkBoardSource> boardSources) {
			this.name = name;
			this.packageName = packageName;
			this.boardSources = boardSources;
		}

		/**
		 * @return the user name, provides a humanly readable name of this board
		 */
		@Nullable
		public String getUserName() {
			return userName;
		}

		/*package*/void setUserName(@Nullable String userName) {
			this.userName = userName;
		}

		/**
		 * The referenced {@link SdkDeviceDescriptor} was resolved and can be obtained using this method.
		 * 
		 * @return the processor, provides the device descriptor for the linked chip
		 */
		@Nullable
		public SdkDeviceDescriptor getProcessor() {
			return processor;
		}

		/*package*/void setProcessor(@Nullable SdkDeviceDescriptor processor) {
			this.processor = processor;
		}

		/**
		 * @return the name, provides the technical name
		 */
		@NonNull
		public String getName() {
			return name;
		}

		/**
		 * @return the package name, link reference to {@link SdkDeviceDescriptor} with the same value as its
		 *         {@link SdkDeviceDescriptor#getPackageName()}
		 */
		@NonNull
		public String getPackageName() {
			return packageName;
		}

		/**
		 * @return the pex name to which this board is mapped
		 */
		@Nullable
		public String getPexName() {
			return pexName;
		}

		/*package*/void setPexName(@Nullable String pexName) {
			this.pexName = pexName;
		}

		/**
		 * @return the collection of board sources
		 */
		@NonNull
		public Collection<SdkBoardSource> getSdkBoardSources() {
			return CollectionsUtils.unmodifiableCollection(boardSources);
		}
	}

	public static class Builder {
		@NonNull
		private Collection<SdkBoardDescriptor> boards = new ArrayList<SdkBoardDescriptor>();

		@NonNull
		public Builder addBoard(@NonNull SdkBoardDescriptor board) {
			boards.add(board);
			return this;
		}

		@NonNull
		public Builder addBoard(@NonNull SdkBoardDescriptor.Builder boardBuilder) {
			SdkBoardDescriptor board = boardBuilder.build();
			boards.add(board);
			return this;
		}

		@NonNull
		public SdkBoardsDescriptor build() {
			// Hands over the builder's own collection, so boards added after build() also show up
			// in the built descriptor.
			return new SdkBoardsDescriptor(boards);
		}
	}
}
