package uk.co.bradedex.gradle

/**
 * Settings of the 'ci' extension, e.g. <code>ci { largeHeap true }</code>.
 */
class CiExtension {

    /**
     * Whether ci${variant} sets largeHeap=true in the manifest before the spoon tests run
     */
    boolean largeHeap
}
