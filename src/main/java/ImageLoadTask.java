/*
 * Loads every game bitmap from the resource folder into GameCanvas's static image slots, then
 * hands control back by calling enterLoadingLevel with 1. All loading sits in one try block. So
 * the first missing or unreadable file stops the remaining loads and leaves later slots unset, yet
 * the level switch still runs. The two touch prompt images go into fields of the canvas instance
 * rather than static slots.
 */
import javax.microedition.lcdui.Image;

final class ImageLoadTask implements Runnable {
    private final GameCanvas canvas;

    ImageLoadTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            // Both arrays must exist before the loop, which fills them through the getters.
            GameCanvas.setPieceImages(new Image[6]);
            GameCanvas.setWorkerFrames(new Image[4]);

            for (int i = 0; i < GameCanvas.getPieceImages().length; ++i) {
                GameCanvas.getPieceImages()[i] = Image.createImage("/res/goldminer/rail" + i + ".png");
                // One loop serves both sets: six rail images rail0 to rail5, and indices 0 to 3
                // also load fall0 to fall3.
                if (i < 4) {
                    GameCanvas.getWorkerFrames()[i] = Image.createImage("/res/goldminer/fall" + i + ".png");
                }
            }

            GameCanvas.setCellImage(Image.createImage("/res/goldminer/tile.png"));
            GameCanvas.setBgTileImage(Image.createImage("/res/goldminer/strip.png"));
            
            
         
            GameCanvas.setLeftHudImage(Image.createImage("/res/goldminer/leftBand.png"));
            GameCanvas.setRightHudImage(Image.createImage("/res/goldminer/rightBand.png"));
            GameCanvas.setTopBorderImage(Image.createImage("/res/goldminer/topBand.png"));
            GameCanvas.setBottomBorderImage(Image.createImage("/res/goldminer/bottomBand.png"));
            GameCanvas.setRailImage(Image.createImage("/res/goldminer/startRail.png"));
            GameCanvas.setGateStandImage(Image.createImage("/res/goldminer/gateStand.png"));
            GameCanvas.setGateImage(Image.createImage("/res/goldminer/gate.png"));
            GameCanvas.setCartImage(Image.createImage("/res/goldminer/trolley.png"));
            GameCanvas.setPlayAgainImage(Image.createImage("/res/goldminer/playAgain.png")); 
            GameCanvas.setYouLoseImage(Image.createImage("/res/goldminer/youlose.png"));
            GameCanvas.setYouWonImage(Image.createImage("/res/goldminer/you_won.png"));
            // Each yes/no array is created at size 2 before its two frames, index 0 and 1, are
            // filled.
            GameCanvas.setYesImages(new Image[2]);
            GameCanvas.getYesImages()[0] = Image.createImage("/res/goldminer/yes0.png");
            GameCanvas.getYesImages()[1] = Image.createImage("/res/goldminer/yes1.png");
            GameCanvas.setNoImages(new Image[2]);
            GameCanvas.getNoImages()[0] = Image.createImage("/res/goldminer/no0.png");
            GameCanvas.getNoImages()[1] = Image.createImage("/res/goldminer/no1.png");
            this.canvas.touchImage = Image.createImage("/res/goldminer/touch.png");
            this.canvas.touchToStartImage = Image.createImage("/res/goldminer/touch2Strart.png");
            // Stripe height is read from the strip image, so this must follow its load; if any
            // earlier load threw, this line is skipped too.
            GameCanvas.setStripeHeight(GameCanvas.getBgTileImage().getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the level switch happens whether or not every image loaded.
        GameCanvas.enterLoadingLevel(this.canvas, (byte) 1);
    }
}
