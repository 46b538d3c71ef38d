/*
 * Holds one level's world as a single shared instance: pools of entities grouped by kind, a
 * spatial grid, static meshes, skybox meshes, textures, named placement flags and lighting
 * colours. Create builds the instance and its shared scratch arrays, and Destroy tears them down.
 * loadLevel reads a level file in a fixed section order and then turns flags into buildings,
 * obstacles, towers and light settings. Each frame, onUpdate advances the player, the pools and
 * the camera, while onRender culls world meshes and queues everything on a render job.
 * resolveCollisions picks one overlapping entity using a type-pair lookup table, pushes the
 * lighter of the two apart, and then collides the mover with static grid geometry.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.Mesh;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.modes.ProgressListener;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.utils.Plane;
import com.zalmetra.tanks.utils.Profiler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

final public class World
{
	/**
	 * Codes stored in m_CollideLUT. Zero is the default value of a new int array, so any pair the
	 * table never sets resolves as no collision.
	 */
	private static final int COLLIDE_INVALID = 0;
	private static final int CIRCLE_VS_CIRCLE = 1;
	private static final int SPHERE_VS_SPHERE = 2;
	private static final int OBB_VS_SPHERE = 3;
	private static final int SPHERE_VS_OBB = 4;
	
	/**
	 * Fog distances handed to the render job each frame in onRender.
	 */
	public static final float FOG_START = 350.0f;
	public static final float FOG_END = 800.0f;
	
	/**
	 * Fixed capacities for the preallocated arrays and entity pools built in load.
	 */
	public static final int MAX_WORLD_MESHES = 30;
	public static final int MAX_WORLD_FLAGS = 50;
	public static final int MAX_TETXURES = 10;
	
	public static final int MAX_BUILDINGS = 15;
	public static final int MAX_OBSTACLES = 20;
	public static final int MAX_SPAWNERS = 10;
	public static final int MAX_PICKUPS = 2;
	public static final int MAX_ENEMY_TANKS = 3;
	public static final int MAX_ENEMY_PLANES = 2;
	public static final int MAX_ENEMY_TOWERS = 20;
	public static final int MAX_ENEMY_TRUCKS = 10;
	public static final int MAX_PLAYER_BULLETS = 5;
	public static final int MAX_ENEMY_BULLETS = 20;
	public static final int MAX_EXPLOSIONS = 4;
	public static final int MAX_PARTICLE_EMITTERS = 8;
	
	/**
	 * Colour and material constants for fixed-function lighting, all set to full white.
	 */
	public static final float[] GL_LIGHT0_AMBIENT = new float[] { 1, 1, 1, 1 };
	public static final float[] GL_LIGHT0_DIFFUSE = new float[] { 1, 1, 1, 1 };
	public static final float[] GL_LIGHT_MODEL_AMBIENT = new float[] { 1, 1, 1, 1 };
	public static final float[] GL_MATERIAL_AMBIENT = new float[] { 1, 1, 1, 1 };
	public static final float[] GL_MATERIAL_DIFFUSE = new float[] { 1, 1, 1, 1 };
	public static final float[] GL_MATERIAL_SPECULAR = new float[] { 1, 1, 1, 1 };
	public static final float GL_MATERIAL_SHININESS = 64.0f;
	
	/**
	 * Scratch vectors reused by resolveCollisions. vPosClosest is filled during the candidate loop
	 * and read again by the push step after it, so both phases share its contents.
	 */
	static private Vector3f vInvPos;
	static private Vector3f vPosClosest;
	
	/**
	 * Shared scratch arrays of 128 entries. The grid gather calls fill them, and each call
	 * overwrites what the previous call left.
	 */
	static public int[] CellList;
	static public Entity[] CollideList;
	
	/**
	 * The single live World, set by Create and cleared by Destroy.
	 */
	static public World Instance = null;
	
	private Game m_TheGame;
	/**
	 * Every pool in a fixed order. saveGame, loadGame, unloadLevel, assignLODs and unload all walk
	 * this order, so the save data depends on it.
	 */
	private Vector m_EntityLists;
	private WorldGrid m_WorldGrid;
	
	private EntityList m_Buildings;
	private EntityList m_Obstacles;
	private EntityList m_Spawners;
	private EntityList m_Pickups;
	private EntityList m_EnemyTanks;
	private EntityList m_EnemyPlanes;
	private EntityList m_EnemyTowers;
	private EntityList m_EnemyTrucks;
	private EntityList m_PlayerBullets;
	private EntityList m_EnemyBullets;
	private EntityList m_Exploding;
	private EntityList m_Particles;
	
	/**
	 * Number of the loaded level, or -1 while no level is loaded or a load has not finished.
	 */
	private int m_LevelLoaded;
	private Mesh[] m_WorldMeshes;
	private int m_NumWorldMeshes;
	private Mesh[] m_SkyboxMeshes;
	private int m_NumSkyboxMeshes;
	private WorldFlag[] m_WorldFlags;
	private int m_NumWorldFlags;
	private Texture[] m_Textures;

	/**
	 * Culled and rendered counts from the previous frame, kept only to detect when the debug line
	 * should print.
	 */
	private int m_NumCulled;
	private int m_NumRendered;
	
	/**
	 * Indexed first by the RTTI of the entity being resolved, then by the RTTI of the other
	 * entity.
	 */
	private int[][] m_CollideLUT;
	
	/**
	 * Request records reused on every call instead of being allocated per query.
	 */
	private WorldCollideRec m_WorldCollideRec;
	private LineOfSightRec m_LineOfSightRec;
	
	private float[] m_vSkyColor;
	private float[] m_vFogColor;
	private float[] m_vDirSun0;
	private float[] m_vSceneAmbient;
	
	/**
	 * Texture names with this prefix are clamped to edge, and meshes using them are stored as
	 * skybox meshes.
	 */
	private static String SkyboxPrefix = "sb_";
	
	/**
	 * Only allocates the containers. The pools, lookup table and level state are set up by load,
	 * which Create calls straight after construction.
	 */
	private World(Game theGame)
	{
		m_EntityLists = new Vector();
		m_WorldGrid = new WorldGrid();
		
		m_CollideLUT = new int[Entity.RTTI_TOTAL][Entity.RTTI_TOTAL];
		m_WorldCollideRec = new WorldCollideRec();
		m_LineOfSightRec = new LineOfSightRec();
		
		m_vSkyColor = new float[4];
		m_vFogColor = new float[4];
		m_vDirSun0 = new float[4];
		m_vSceneAmbient = new float[4];
		
		m_TheGame = theGame;
	}

	/**
	 * The assert allows only one World at a time. The static scratch arrays are allocated before
	 * load runs, so they exist before any level work.
	 */
	static public World Create(Game theGame)
	{
		Debug.Println("World.Create:");
		
		Assert.AssertTrue((Instance == null), "World.Create: already exists!");
		vInvPos = new Vector3f();
		vPosClosest = new Vector3f();
		CollideList = new Entity[128];
		CellList = new int[128];
		
		Instance = new World(theGame);
		Instance.load();
		
		return Instance;
	}
	
	/**
	 * Does nothing when no instance exists. Otherwise it unloads the instance first, then clears
	 * the instance and the static scratch arrays.
	 */
	static public void Destroy()
	{
		Debug.Println("World.Destroy:");
		
		if (Instance != null)
		{
			Instance.unload();
			Instance = null;
			vInvPos = null;
			vPosClosest = null;
			CollideList = null;
			CellList = null;
		}
	}
	
	/**
	 * Creates the grid, entity and explosion statics first, then fills the lookup table, builds
	 * the pools, registers them in order and sets default lighting.
	 */
	private void load()
	{
		Debug.Println("World.load:");
		
		WorldGrid.Create();
		Entity.Create();
		Exploding.CreateExploding();
		
		// collision type for each pair of RTTI values
		int[] lut = m_CollideLUT[Entity.RTTI_PLAYER];
		// In the player row, SPHERE_VS_OBB treats the player as a sphere and the other entity as a
		// box. The tank and truck rows use OBB_VS_SPHERE for the player column, which makes the
		// pair symmetric. Rows for towers, buildings and obstacles are never set, so resolving
		// those entities skips other entities entirely.
		lut[Entity.RTTI_PLAYER] = COLLIDE_INVALID;
		lut[Entity.RTTI_ENEMY_TANK] = SPHERE_VS_OBB;
		lut[Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TOWER] = SPHERE_VS_OBB;
		lut[Entity.RTTI_ENEMY_TRUCK] = SPHERE_VS_OBB;
		lut[Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
		lut[Entity.RTTI_OBSTCALE] = SPHERE_VS_OBB;
		
		lut = m_CollideLUT[Entity.RTTI_ENEMY_TANK];
		lut[Entity.RTTI_PLAYER] = OBB_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TANK] = CIRCLE_VS_CIRCLE;
		lut[Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TOWER] = CIRCLE_VS_CIRCLE;
		lut[Entity.RTTI_ENEMY_TRUCK] = CIRCLE_VS_CIRCLE;
		lut[Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
		lut[Entity.RTTI_OBSTCALE] = CIRCLE_VS_CIRCLE;
		
		lut = m_CollideLUT[Entity.RTTI_ENEMY_TRUCK];
		lut[Entity.RTTI_PLAYER] = OBB_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TANK] = CIRCLE_VS_CIRCLE;
		lut[Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TOWER] = CIRCLE_VS_CIRCLE;
		lut[Entity.RTTI_ENEMY_TRUCK] = CIRCLE_VS_CIRCLE;
		lut[Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
		lut[Entity.RTTI_OBSTCALE] = CIRCLE_VS_CIRCLE;
		
		lut = m_CollideLUT[Entity.RTTI_ENEMY_PLANE];
		lut[Entity.RTTI_PLAYER] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TANK] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_PLANE] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TOWER] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_ENEMY_TRUCK] = SPHERE_VS_SPHERE;
		lut[Entity.RTTI_BUILDING] = SPHERE_VS_OBB;
		lut[Entity.RTTI_OBSTCALE] = SPHERE_VS_SPHERE;
		
		m_Buildings = new EntityList(MAX_BUILDINGS, Entity.RTTI_BUILDING);
		m_Obstacles = new EntityList(MAX_OBSTACLES, Entity.RTTI_OBSTCALE);
		m_Spawners = new EntityList(MAX_SPAWNERS, Entity.RTTI_SPAWNER);
		m_Pickups = new EntityList(MAX_PICKUPS, Entity.RTTI_PICKUP);
		m_EnemyTanks = new EntityList(MAX_ENEMY_TANKS, Entity.RTTI_ENEMY_TANK);
		m_EnemyPlanes = new EntityList(MAX_ENEMY_PLANES, Entity.RTTI_ENEMY_PLANE);
		m_EnemyTowers = new EntityList(MAX_ENEMY_TOWERS, Entity.RTTI_ENEMY_TOWER);
		m_EnemyTrucks = new EntityList(MAX_ENEMY_TRUCKS, Entity.RTTI_ENEMY_TRUCK);
		// Player and enemy bullets share one RTTI but live in separate pools, so they are updated
		// and rendered as separate lists.
		m_PlayerBullets = new EntityList(MAX_PLAYER_BULLETS, Entity.RTTI_BULLET);
		m_EnemyBullets = new EntityList(MAX_ENEMY_BULLETS, Entity.RTTI_BULLET);
		m_Exploding = new EntityList(MAX_EXPLOSIONS, Entity.RTTI_EXPLODE);
		m_Particles = new EntityList(MAX_PARTICLE_EMITTERS, Entity.RTTI_PARTICLE_EMITTER);
		
		m_EntityLists.addElement(m_Buildings);
		m_EntityLists.addElement(m_Obstacles);
		m_EntityLists.addElement(m_Spawners);
		m_EntityLists.addElement(m_Pickups);
		m_EntityLists.addElement(m_EnemyTanks);
		m_EntityLists.addElement(m_EnemyPlanes);
		m_EntityLists.addElement(m_EnemyTowers);
		m_EntityLists.addElement(m_EnemyTrucks);
		m_EntityLists.addElement(m_PlayerBullets);
		m_EntityLists.addElement(m_EnemyBullets);
		m_EntityLists.addElement(m_Exploding);
		m_EntityLists.addElement(m_Particles);
		
		// init grid cells
		m_WorldGrid.load();
		
		// -1 marks that no level is loaded yet.
		m_LevelLoaded = -1;
		
		m_WorldMeshes = new Mesh[MAX_WORLD_MESHES];
		m_NumWorldMeshes = 0;
		// Room for up to five skybox meshes.
		m_SkyboxMeshes = new Mesh[5];
		m_NumSkyboxMeshes = 0;
		m_WorldFlags = new WorldFlag[MAX_WORLD_FLAGS];
		m_NumWorldFlags = 0;
		m_Textures = new Texture[MAX_TETXURES];
		// Flag objects are created once and reused by every level. loadLevel only refills the
		// first m_NumWorldFlags slots.
		for (int i=0; i<m_WorldFlags.length; i++)
			m_WorldFlags[i] = new WorldFlag();
		
		// White sky and fog with the sun along +z are defaults until a level's flags replace them.
		// Scene ambient is not set here; loadLevel sets it.
		m_vSkyColor[0] = 1.0f;
		m_vSkyColor[1] = 1.0f;
		m_vSkyColor[2] = 1.0f;
		m_vSkyColor[3] = 1.0f;

		m_vFogColor[0] = 1.0f;
		m_vFogColor[1] = 1.0f;
		m_vFogColor[2] = 1.0f;
		m_vFogColor[3] = 1.0f;
		
		m_vDirSun0[0] = 0.0f;
		m_vDirSun0[1] = 0.0f;
		m_vDirSun0[2] = 1.0f;
		m_vDirSun0[3] = 0.0f;
		
		Debug.Println("World.load: done");
	}
	
	/**
	 * Frees every pool, the flags and the grid, then destroys the grid, entity and explosion
	 * statics and clears the active camera.
	 */
	private void unload()
	{
		Debug.Println("World.unload:");
		
		int i;
		for (i=0; i<m_EntityLists.size(); i++)
		{
			EntityList thisList = (EntityList)m_EntityLists.elementAt(i);
			thisList.free();
		}
		
		m_Buildings = null;
		m_Obstacles = null;
		m_Spawners = null;
		m_Pickups = null;
		m_EnemyTanks = null;
		m_EnemyPlanes = null;
		m_EnemyTowers = null;
		m_EnemyTrucks = null;
		m_PlayerBullets = null;
		m_EnemyBullets = null;
		m_Exploding = null;
		m_Particles = null;
		m_WorldMeshes = null;
		m_SkyboxMeshes = null;
		
		for (i=0; i<m_WorldFlags.length; i++)
			m_WorldFlags[i].unload();
		
		m_WorldFlags = null;
		m_Textures = null;
		
		// The grid instance is unloaded before the WorldGrid statics are destroyed.
		m_WorldGrid.unload();
		m_WorldGrid = null;
		
		m_vSkyColor = null;
		m_vFogColor = null;
		m_vDirSun0 = null;
		
		WorldGrid.Destroy();
		Entity.Destroy();
		Exploding.DestroyExploding();

		Camera.MakeActive(null);

		Debug.Println("World.unload: done");
	}
	
	/**
	 * Writes each pool in m_EntityLists order. No list identifiers are written, so loadGame must
	 * read in the same order.
	 */
	public void saveGame(MemFileWriter memFile) throws IOException
	{
		int i, n=m_EntityLists.size();
		for (i=0; i<n; i++)
		{
			EntityList thisList = (EntityList)m_EntityLists.elementAt(i);
			thisList.saveGame(memFile);
		}
	}

	/**
	 * Reads the pools in the order saveGame wrote them. Grid membership is not stored, so it is
	 * rebuilt afterwards from the restored positions.
	 */
	public void loadGame(MemFileReader memFile) throws IOException
	{
		int i, n=m_EntityLists.size();
		for (i=0; i<n; i++)
		{
			EntityList thisList = (EntityList)m_EntityLists.elementAt(i);
			thisList.loadGame(memFile);
		}
		
		// reload grid occupants based on entity positions	
		m_WorldGrid.reloadOccupants();
	}
	
	/**
	 * Clears any previous level, then reads level<levelNum>.lvl in this order: flags, grid,
	 * textures, meshes, spawners. The level number is recorded only after every section succeeds.
	 * The listener receives steps 1 to 10; some steps can be skipped depending on the counts in
	 * the file.
	 */
	public void loadLevel(int levelNum, ProgressListener listener) throws IOException
	{
		unloadLevel();
		
		Debug.Println("Loading level: " + levelNum);
		listener.progress(1);

		// The assert stops the load if the resource cannot be opened.
		InputStream levelFile = Platform.Instance.openResource("level" + levelNum + ".lvl");
		Assert.AssertNotNull(levelFile, "World.levelLoad: failed to find level " + levelNum);
		
		GraphicsDevice gd = m_TheGame.getGraphicsDevice();
		
		MemFileReader memFile = new MemFileReader(levelFile);
		
		// load in world flags
		m_NumWorldFlags = memFile.readInt();
		// The flag count from the file is used directly as the number of slots to refill in the
		// preallocated flag array.
		int i;
		for (i=0; i<m_NumWorldFlags; i++)
			m_WorldFlags[i].load(memFile);
		listener.progress(2);
		
		// load all the grid entities
		m_WorldGrid.loadLevel(memFile);
		listener.progress(3);
		
		// load in texture list
		int numTextures = memFile.readInt();
		// Textures go into m_Textures in file order. Meshes later look them up by name through the
		// game object.
		for (i=0; i<numTextures; i++)
		{
			String textureName = memFile.readString();
			int wrapMode;
			// skybox textures clamp to edge, everything else repeats
			if (textureName.startsWith(SkyboxPrefix))
				wrapMode = GL10.GL_CLAMP_TO_EDGE;
			else
				wrapMode = GL10.GL_REPEAT;
			// linear mipmap nearest minification, linear magnification
			m_Textures[i] = m_TheGame.loadTexture(textureName, GL10.GL_LINEAR_MIPMAP_NEAREST, GL10.GL_LINEAR, wrapMode);

			// The float comparisons only match when the quarter points are whole indices. With 8
			// textures, steps 4, 5 and 6 fire at i = 2, 4 and 6. With 6 textures, 1.5 and 4.5
			// never match, so only step 5 fires, at i = 3.
			if (i == numTextures * 0.25f)
				listener.progress(4);
			else if (i == numTextures * 0.5f)
				listener.progress(5);
			else if (i == numTextures * 0.75f)
				listener.progress(6);
		}
		
		// Two empty jobs are queued on the graphics device after the textures load.
		RenderJob rJob = gd.allocateJob();
		rJob.begin(0, false);	
		gd.pushJob(rJob);
		
		rJob = gd.allocateJob();
		rJob.begin(0, false);
		gd.pushJob(rJob);
		
		listener.progress(7);
		
		// load the world meshes
		int numMeshes = memFile.readInt();
		int j;
		for (i=0; i<numMeshes; i++)
		{
			// Each mesh record holds a texture name, a vertex buffer, a texture-coordinate buffer,
			// then the bounds minimum and maximum.
			String textureName = memFile.readString();
			Texture tex = m_TheGame.findTexture(textureName);
			
			ByteBuffer vb = memFile.loadFloatBuffer3x();
			ByteBuffer tcb = memFile.loadFloatBuffer2x();
			Mesh mesh = new Mesh(tex, vb, tcb);

			// These bounds are what onRender tests against the camera planes. Skybox meshes keep
			// bounds too, but they are never culled.
			memFile.readVector3f(mesh.vMin);
			memFile.readVector3f(mesh.vMax);
			
			if (!textureName.startsWith(SkyboxPrefix))
				m_WorldMeshes[m_NumWorldMeshes++] = mesh;
			else
				m_SkyboxMeshes[m_NumSkyboxMeshes++] = mesh;
			
			// Step 8 fires once at the middle index; for example, 7 meshes gives i = 3.
			if (i == numMeshes>>1)
				listener.progress(8);
		}
		
		// load all the spawners
		int numSpawners = memFile.readInt();
		for (i=0; i<numSpawners; i++)
		{
			// Each spawner is taken from the spawner pool and reads its own data from the file.
			// The assert fires if the pool yields nothing.
			Spawner spawner = (Spawner)m_Spawners.spawn();
			Assert.AssertNotNull(spawner, "World.loadLevel: out of spawners!");
			spawner.load(memFile);
		}
		
		// The player is fetched once so that every tower placed below can target it. GameMode must
		// already hold a player when a level loads.
		Entity player = GameMode.Instance.getPlayer();
		
		// A grey ambient of 0.4 applies unless a scene_ambient flag overrides it.
		m_vSceneAmbient[0] = 0.4f;
		m_vSceneAmbient[1] = 0.4f;
		m_vSceneAmbient[2] = 0.4f;
		m_vSceneAmbient[3] = 1.0f;
		
		for (i=0; i<m_NumWorldFlags; i++)
		{
			WorldFlag flag = m_WorldFlags[i];
			String flagName = flag.getName();
			String flagType = flag.getType();
			float[] mFlag = flag.getTransform().getArray();
			
			// A flag's type and its name are checked separately. A flag with no type can still set
			// lighting through its name.
			if (flagType != null)
			{
				if (flagType.equals("building"))
				{
					// The first text field names the building kind. An unknown name fails the
					// assert.
					int buildingType = Building.TypeFromName(flag.getTextData(0));
					Assert.AssertTrue(buildingType != -1, "World.loadLevel: unknown building", flag.getTextData(0));
					
					Building building = (Building)m_Buildings.spawn(buildingType);
					Assert.AssertNotNull(building, "World.loadLevel: failed to spawn building", flag.getName());
					
					// Buildings, obstacles and towers take the flag's transform, keep a link to
					// the flag, and are inserted into the grid so queries and collisions can find
					// them.
					building.setLocal(flag.getTransform());
					building.setWorldFlag(flag);
					m_WorldGrid.insert(building);
				}
				else if (flagType.equals("obstacle"))
				{
					int obstacleType = Obstacle.TypeFromName(flag.getTextData(0));
					
					Obstacle obstacle = (Obstacle)m_Obstacles.spawn(obstacleType);
					Assert.AssertNotNull(obstacle, "World.loadLevel: failed to spawn obstacle", flag.getName());
					
					obstacle.setLocal(flag.getTransform());
					obstacle.setWorldFlag(flag);
					m_WorldGrid.insert(obstacle);
				}
				else if (flagType.equals("tower"))
				{
					int towerType = EnemyTower.TypeFromName(flag.getTextData(0));
					
					EnemyTower tower = (EnemyTower)m_EnemyTowers.spawn(towerType);
					Assert.AssertNotNull(tower, "World.loadLevel: failed to spawn tower", flag.getName());
					
					tower.place(flag.getTransform(), 0.0f);
					tower.setTarget(player);
					tower.setWorldFlag(flag);
					m_WorldGrid.insert(tower);
				}
			}
			
			if (flagName.equals("sky_color"))
			{
				for (j=0; j<4; j++)
				{
					// Channels are stored as integers from 0 to 255. A value of 200 gives 0.784
					// for the sky and 0.392 for the fog. Alpha is halved too, so 255 gives a fog
					// alpha of 0.5.
					m_vSkyColor[j] = (float)flag.getIntData(j)/255.0f;
					m_vFogColor[j] = m_vSkyColor[j] * 0.5f;
				}
			}
			else if (flagName.equals("light0_pos"))
			{
				// The translation of the flag's transform becomes the sun direction. A w of 0
				// makes it directional, and normalizing turns (0, 3, 4) into (0, 0.6, 0.8).
				m_vDirSun0[0] = mFlag[12];
				m_vDirSun0[1] = mFlag[13];
				m_vDirSun0[2] = mFlag[14];
				m_vDirSun0[3] = 0.0f;
				MathUtils.Normalize3f(m_vDirSun0);				
			}
			else if (flagName.equals("scene_ambient"))
			{
				// The ambient colour is read from the translation entries of the flag's transform.
				m_vSceneAmbient[0] = mFlag[12];
				m_vSceneAmbient[1] = mFlag[13];
				m_vSceneAmbient[2] = mFlag[14];
				m_vSceneAmbient[3] = 1.0f;
				MathUtils.Normalize3f(m_vDirSun0);				
			}
			
			// Step 9 fires at the middle flag index.
			if (i == m_NumWorldFlags>>1)
				listener.progress(9);
		}
		
		listener.progress(10);
		// This line runs only if nothing above threw, so a failed load leaves -1 from unloadLevel.
		m_LevelLoaded = levelNum;
	}
	
	/**
	 * Also called at the start of loadLevel. With nothing loaded, every loop is empty and only the
	 * two render jobs are pushed.
	 */
	public void unloadLevel()
	{
		GraphicsDevice gd = Game.Instance.getGraphicsDevice();
		
		RenderJob rJob = gd.allocateJob();
		rJob.begin(0, false);
		gd.pushJob(rJob);

		m_LevelLoaded = -1;
		
		int i;
		// Meshes are unloaded and their slots cleared, so the counts can restart at zero on the
		// next load.
		for (i=0; i<m_NumWorldMeshes; i++)
		{
			m_WorldMeshes[i].unload();
			m_WorldMeshes[i] = null;
		}
		m_NumWorldMeshes = 0;
		
		for (i=0; i<m_NumSkyboxMeshes; i++)
		{
			m_SkyboxMeshes[i].unload();
			m_SkyboxMeshes[i] = null;
		}
		m_NumSkyboxMeshes = 0;
		
		// Only the flag count is reset. The flag objects keep their old data until the next load
		// overwrites them.
		m_NumWorldFlags = 0;
		for (i=0; i<m_EntityLists.size(); i++)
		{
			EntityList thisList = (EntityList)m_EntityLists.elementAt(i);
			thisList.despawn();
		}
		
		// The grid is reset after the pools are emptied, so no stale occupants remain in it.
		m_WorldGrid.reset();
		
		// Texture releases are queued on a render job rather than done here, and the slots are
		// cleared at once.
		rJob = gd.allocateJob();
		rJob.begin(0, false);
		for (i=0; i<m_Textures.length; i++)
		{
			if (m_Textures[i] != null)
			{
				rJob.unloadTexture(m_Textures[i]);
				m_Textures[i] = null;
			}
		}
		gd.pushJob(rJob);
	}

	/**
	 * Hands level-of-detail assignment to each pool in m_EntityLists order.
	 */
	public void assignLODs()
	{
		int i;
		for (i=0; i<m_EntityLists.size(); i++)
		{
			EntityList thisList = (EntityList)m_EntityLists.elementAt(i);
			thisList.assignLODs();
		}
	}
	
	public final EntityList getBuildings()
	{
		return m_Buildings;
	}
	
	public final EntityList getObstacles()
	{
		return m_Obstacles;
	}
	
	public final EntityList getSpawners()
	{
		return m_Spawners;
	}
	
	public final EntityList getPickups()
	{
		return m_Pickups;
	}
	
	public final EntityList getEnemyTanks()
	{
		return m_EnemyTanks;
	}
	
	public final EntityList getEnemyPlanes()
	{
		return m_EnemyPlanes;
	}
	
	public final EntityList getEnemyTowers()
	{
		return m_EnemyTowers;
	}
	
	public final EntityList getEnemyTrucks()
	{
		return m_EnemyTrucks;
	}
	
	public final EntityList getEnemyBullets()
	{
		return m_EnemyBullets;
	}
	
	public final EntityList getPlayerBullets()
	{
		return m_PlayerBullets;
	}
	
	public final EntityList getExploding()
	{
		return m_Exploding;
	}
	
	public final EntityList getParticles()
	{
		return m_Particles;
	}
	
	public final WorldGrid getWorldGrid()
	{
		return m_WorldGrid;
	}
	
	public final int getLevelLoaded()
	{
		return m_LevelLoaded;
	}
	
	public final int getNumWorldFlags()
	{
		return m_NumWorldFlags;
	}
	
	/**
	 * Only indices below getNumWorldFlags belong to the current level. Higher slots may still hold
	 * data from an earlier level.
	 */
	public final WorldFlag getWorldFlag(int i)
	{
		return m_WorldFlags[i];
	}
	
	/**
	 * Linear scan over the current level's flags. It returns the first name match, or null if none
	 * matches.
	 */
	public final WorldFlag findWorldFlag(String name)
	{
		int i;
		for (i=0; i<m_NumWorldFlags; i++)
		{
			if (m_WorldFlags[i].getName().equals(name))
				return m_WorldFlags[i];
		}
		
		return null;
	}
	
	/**
	 * The named flag is expected among the loaded flags. The entity is positioned and put into the
	 * grid without any collision resolution.
	 */
	public final void placeAtWorldFlag(Entity e, String flagName)
	{
		WorldFlag flag = findWorldFlag(flagName);
		e.setLocal(flag.getTransform());
		m_WorldGrid.insert(e);
	}
	
	/**
	 * Uses the given matrix for position and orientation, replaces only the height, and then lets
	 * resolveCollisions push the entity out of overlaps.
	 */
	public final void placeOnGround(Entity e, Matrix4f m, float fOffsetZ)
	{
		e.setLocal(m);
		// lift by the geometry's z extent plus the offset
		e.getLocal().set(14, e.getGeom().vExtents[2] + fOffsetZ);
		resolveCollisions(e);
	}
	
	/**
	 * Each axis offset is drawn from the range and given a random sign, so a range of 10 to 20 can
	 * yield an offset such as (-14, 17). A grid line-of-sight test then stops the target short of
	 * anything in the way. The rotation is reset to identity, and collisions are resolved at the
	 * end.
	 */
	public final void placeOnGroundNear(Entity e, float fPosX, float fPosY, float fOffsetZ, float fMinRange, float fMaxRange)
	{
		// pick a random ray within ranges
		float fOffsetX = MathUtils.RandRange(fMinRange, fMaxRange);
		float fOffsetY = MathUtils.RandRange(fMinRange, fMaxRange);
		if (MathUtils.RandBool()) fOffsetX *= -1.0f;
		if (MathUtils.RandBool()) fOffsetY *= -1.0f;
		
		// Reuses the shared line-of-sight record, so this call overwrites whatever an earlier
		// query left there.
		LineOfSightRec losRec = m_LineOfSightRec;
		losRec.fX1 = fPosX;
		losRec.fY1 = fPosY;
		losRec.fX2 = fPosX + fOffsetX;
		losRec.fY2 = fPosY + fOffsetY;
		losRec.bCollide = false;
		
		m_WorldGrid.lineOfSight(losRec);
		
		// stop short of anything blocking the ray
		float fX, fY;
		if (losRec.bCollide)
		{
			float fDiffX = losRec.fX2 - losRec.fX1;
			float fDiffY = losRec.fY2 - losRec.fY1;
			float fMag = (float)Math.sqrt(fDiffX*fDiffX + fDiffY*fDiffY);
			// Back off by the 2D radius from the hit, which lineOfSight gives as a fraction of the
			// ray. A hit at 40 with radius 5 places the entity at 35 along the ray.
			float fDist = losRec.fDistance * fMag - e.getGeom().fRadius2d;
			fX = losRec.fX1 + (fDiffX / fMag) * fDist;
			fY = losRec.fY1 + (fDiffY / fMag) * fDist;
		}
		else
		{	
			fX = losRec.fX2;
			fY = losRec.fY2;			
		}
		
		// place on ground at calculated XY
		Matrix4f mEntity = e.getLocal();
		// setIdentity discards any previous rotation before the new translation is written.
		mEntity.setIdentity();
		mEntity.set(12, fX);
		mEntity.set(13, fY);
		// lift by the geometry's z extent plus the offset
		mEntity.set(14, e.getGeom().vExtents[2] + fOffsetZ);
		
		// onMoved runs before resolveCollisions, so the entity's derived state matches its new
		// position when collisions are tested.
		e.onMoved();
		resolveCollisions(e);
	}
	
	/**
	 * Picks a random grid cell within the radius that passes the entity's grid mask, then a random
	 * point inside it with a random heading. Unlike the ray version, this overload does not
	 * resolve collisions.
	 */
	public final void placeOnGroundNear(Entity e, float fPosX, float fPosY, float fRadius, float fOffsetZ)
	{
		// CellList is the shared static scratch array, and numCells is how many of its entries are
		// valid.
		int numCells = m_WorldGrid.gatherCells(fPosX, fPosY, fRadius, CellList, e.getGridCollideMask());

		// randomly select a cell
		int idxCell = CellList[MathUtils.RandRange(0, numCells)];

		// select a random position in that cell
		float[] mLocal = e.getLocal().getArray();
		e.setHeading(MathUtils.RandRange(0.0f, 359.0f));
		// The array and offset 12 are passed so the chosen point lands in the translation entries.
		// The 2D radius is passed along with the cell index.
		WorldGrid.RandomPointInCell(idxCell, mLocal, 12, e.getGeom().fRadius2d);
		// lift by the geometry's z extent plus the offset
		mLocal[14] = e.getGeom().vExtents[2] + fOffsetZ;
		
		e.onMoved();
	}
	
	/**
	 * Profiled pass-through to the grid ray cast. Results come back in the caller's record.
	 */
	public final void rayCast(RayCastRec rec)
	{
		Profiler.Start(Profiler.ENTRY_RAYCAST);
		m_WorldGrid.rayCast(rec);
		Profiler.Finish(Profiler.ENTRY_RAYCAST);
	}
	
	/**
	 * Fills the shared line-of-sight record and returns the negation of the grid's result.
	 */
	public final boolean hasLineOfSight(float fX0, float fY0, float fX1, float fY1)
	{
		// create a line of sight rec
		LineOfSightRec losRec = m_LineOfSightRec;
		losRec.fX1 = fX0;
		losRec.fY1 = fY0;
		losRec.fX2 = fX1;
		losRec.fY2 = fY1;
		losRec.bCollide = false;
		
		return !m_WorldGrid.lineOfSight(losRec);
	}
	
	/**
	 * Profiled wrapper. The grid fills the caller's array and the return value is how many entries
	 * are valid.
	 */
	public final int gatherEntities(float fPosX, float fPosY, float fRadius, Entity[] list)
	{
		Profiler.Start(Profiler.ENTRY_GATHER_ENTITIES);
		int numEntities = m_WorldGrid.gatherEntities(fPosX, fPosY, fRadius, list);
		Profiler.Finish(Profiler.ENTRY_GATHER_ENTITIES);
		
		return numEntities;
	}
	
	/**
	 * The same record goes to all four enemy pools, so the result reflects tanks, planes, towers
	 * and trucks together.
	 */
	public final void findClosestTargetInView(ClosestRec rec)
	{
		m_EnemyTanks.closestTargetInView(rec);
		m_EnemyPlanes.closestTargetInView(rec);
		m_EnemyTowers.closestTargetInView(rec);
		m_EnemyTrucks.closestTargetInView(rec);
	}

	/**
	 * Resolves at most one entity collision per call. Among candidates the closest overlap wins,
	 * and being inside a box wins immediately. The lighter entity is moved (equal weight moves
	 * me). Static world geometry is checked afterwards in every case.
	 */
	public final void resolveCollisions(Entity me)
	{
		Profiler.Start(Profiler.ENTRY_RESOLVE_COLLISIONS);
		
		// The mover's RTTI selects the row of the lookup table.
		int myRTTI = me.getRTTI();
		
		float[] mMe = me.getLocal().getArray();
		float fMyPosX = mMe[12];
		float fMyPosY = mMe[13];
		float fMyPosZ = mMe[14];
		Geom geomMe = me.getGeom();
		float fMyRadius = geomMe.fRadius;
		float fMyRadius2d = geomMe.fRadius2d;
		
		// gather all entities within same radius
		int numEntities = m_WorldGrid.gatherEntities(fMyPosX, fMyPosY, fMyRadius, CollideList);
		
		// The gather above uses the 3D radius around the mover's XY and fills the shared
		// CollideList.
		Entity collider = null;
		Entity responder;
		int collideType = COLLIDE_INVALID;
		// Starting at the float maximum lets the first overlap be accepted. After that a candidate
		// must be nearer than the current best.
		float fSqrDistCollide = Float.MAX_VALUE;
		float[] mResponder;
		float[] mCollider;
		float fDist;
		float fDistPush;
		float fDiffX, fDiffY, fDiffZ, fSqrDist, fSumRadii;
		// bFlipCollision reverses the push when the box-sphere responder is the collider.
		// bInsideOBB switches the push formula for a sphere centre inside a box.
		boolean bFlipCollision = false;
		boolean bInsideOBB = false;
		
		int i;
		for (i=0; i<numEntities; i++)
		{
			// The gather can return the mover itself, which the next check skips.
			Entity entity = CollideList[i];
			
			// collide with other entities
			if (entity != me)
			{
				mCollider = entity.getLocal().getArray();
				
				int collide = m_CollideLUT[myRTTI][entity.getRTTI()];
				// Circle tests ignore height and use 2D radii. Me at (0, 0) and other at (3, 4)
				// give a squared distance of 25; radii 2 and 4 sum to 6, and 25 < 36, so they
				// collide.
				if (collide == CIRCLE_VS_CIRCLE)
				{
					// no height
					fDiffX = fMyPosX - mCollider[12];
					fDiffY = fMyPosY - mCollider[13];
					fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY;

					// is this closest?
					if (fSqrDist < fSqrDistCollide)
					{
						// compare radii
						fSumRadii = (fMyRadius2d + entity.getGeom().fRadius2d);
					
						// do we have a collision?
						if (fSqrDist < fSumRadii*fSumRadii)
						{
							collider = entity;
							collideType = collide;
							fSqrDistCollide = fSqrDist;
						}
					}
				}
				else if (collide == SPHERE_VS_SPHERE)
				{
					// Sphere tests include height and use the full 3D radii.
					fDiffX = fMyPosX - mCollider[12];
					fDiffY = fMyPosY - mCollider[13];
					fDiffZ = fMyPosZ - mCollider[14];
					fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ;

					// is this closest?
					if (fSqrDist < fSqrDistCollide)
					{
						// compare radii
						fSumRadii = (fMyRadius + entity.getGeom().fRadius);
					
						// do we have a collision?
						if (fSqrDist < fSumRadii*fSumRadii)
						{
							collider = entity;
							collideType = collide;
							fSqrDistCollide = fSqrDist;
						}
					}					
				}
				else if (collide != COLLIDE_INVALID)
				{
					// check closest surface point to local position of sphere
					Entity eSphere = me;
					// The table value decides which entity plays the sphere and which the box.
					// OBB_VS_SPHERE makes the mover the box.
					Entity eOBB = entity;
					
					fDiffX = fMyPosX - mCollider[12];
					fDiffY = fMyPosY - mCollider[13];
					fDiffZ = fMyPosZ - mCollider[14];
					// Centre distance is used first to skip candidates farther than the current
					// best, then to reject any whose bounding spheres cannot touch.
					fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ;
								
					// is this closest?
					if (fSqrDist > fSqrDistCollide)
						continue;
					
					// quick reject: compare radii
					fSumRadii = (fMyRadius + entity.getGeom().fRadius);
					if (fSqrDist > fSumRadii*fSumRadii)
						continue;
					
					if (collide == OBB_VS_SPHERE)
					{
						eSphere = entity;
						eOBB = me;
					}

					// find closest point on OBB to me
					eSphere.getLocal().getColumn(3, vInvPos);
					// The sphere centre (matrix column 3) is moved into the box's local space,
					// where the box is axis-aligned.
					eOBB.getInvLocal().transformPoint(vInvPos);
					
					// clamp local XYZ to +-extents
					Geom geomOBB = eOBB.getGeom();
					float vMin[] = geomOBB.vMin;
					float vMax[] = geomOBB.vMax;

					// Clamping each local axis to the box bounds gives the point of the box
					// nearest the sphere centre.
					vPosClosest.x = (vInvPos.x < vMin[0] ? vMin[0] : (vInvPos.x > vMax[0] ? vMax[0] : vInvPos.x));
					vPosClosest.y = (vInvPos.y < vMin[1] ? vMin[1] : (vInvPos.y > vMax[1] ? vMax[1] : vInvPos.y));
					vPosClosest.z = (vInvPos.z < vMin[2] ? vMin[2] : (vInvPos.z > vMax[2] ? vMax[2] : vInvPos.z));						
					
					// find the squared distance to the closest point
					fDiffX = vPosClosest.x - vInvPos.x;
					fDiffY = vPosClosest.y - vInvPos.y;
					fDiffZ = vPosClosest.z - vInvPos.z;
					float fSqrDistClosest = fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ;

					// squared distance of exactly zero means we're inside the OBB
					if (fSqrDistClosest <= 0.0f)
					{
						// choose a face to push this out of
						float x, y, z;
						
						// For each axis, the sign of the local coordinate picks the nearer face,
						// and the value is the depth to that face. x = 1 with vMax[0] = 3 gives 2.
						if (vInvPos.x < 0)
							x = vInvPos.x-vMin[0];
						else
							x = vMax[0]-vInvPos.x;
						
						if (vInvPos.y < 0)
							y = vInvPos.y-vMin[1];
						else
							y = vMax[1]-vInvPos.y;

						if (vInvPos.z < 0)
							z = vInvPos.z-vMin[2];
						else
							z = vMax[2]-vInvPos.z;
							
						// The shallowest axis chooses the exit face, and the closest point is
						// placed 0.01 beyond it. When x equals y, the else branch decides between
						// y and z.
						if (x < y)
						{
							if (x < z)
								// smallest on x
								vPosClosest.x = (vInvPos.x > 0 ? vMax[0]+0.01f : vMin[0]-0.01f);
							else
								// smallest on z
								vPosClosest.z = (vInvPos.z > 0 ? vMax[2]+0.01f : vMin[2]-0.01f);
						}
						else
						{
							if (y < z)
								// smallest on y
								vPosClosest.y = (vInvPos.y > 0 ? vMax[1]+0.01f : vMin[1]-0.01f);
							else
								// smallest on z
								vPosClosest.z = (vInvPos.z > 0 ? vMax[2]+0.01f : vMin[2]-0.01f);
						}
							
						// this IS the collider
						collider = entity;
						// Being inside one box is accepted over every other candidate, and the
						// loop stops here.
						collideType = collide;
						bInsideOBB = true;

						// remap vPosClosest to world space
						eOBB.getLocal().transformPoint(vPosClosest);
						
						// no need to search for more colliders, we're inside one OBB already
						break;
					}
					else if (fSqrDistClosest < eSphere.getGeom().fSqrRadius)
					{
						// sphere overlaps the box
						collider = entity;
						// An overlap is recorded when the surface point lies within the sphere's
						// squared radius. Its distance becomes the new bar for later candidates.
						collideType = collide;
						fSqrDistCollide = fSqrDistClosest;
						
						// remap vPosClosest to world space
						eOBB.getLocal().transformPoint(vPosClosest);
					}
				}
			}
		}
		
		// found first collider?
		if (collider != null)
		{
			mCollider = collider.getLocal().getArray();
			
			// The heavier entity stays put, and the lighter is pushed along the line between
			// centres until the 2D radii just touch. Radii 2 and 4 at distance 5 give a push of 1.
			if (collideType == CIRCLE_VS_CIRCLE)
			{
				if (me.getWeight() > collider.getWeight())
				{
					mResponder = mCollider;
					fDiffX = mCollider[12] - mMe[12];
					fDiffY = mCollider[13] - mMe[13];
				}
				else
				{
					mResponder = mMe;
					fDiffX = mMe[12] - mCollider[12];
					fDiffY = mMe[13] - mCollider[13];
				}
				
				fDist = (float)Math.sqrt(fDiffX*fDiffX + fDiffY*fDiffY);
				// With coincident centres there is no direction, so a push along +y of the radius
				// sum minus 0.01 is used.
				if (fDist == 0.0f)
				{
					// avoid dividing by zero, push along y
					fDiffX = 0;
					fDiffY = 0.01f;
					fDist = 0.01f;
				}
				
				fDistPush = (fMyRadius2d + collider.getGeom().fRadius2d) - fDist;
				mResponder[12] += (fDiffX / fDist) * fDistPush;
				mResponder[13] += (fDiffY / fDist) * fDistPush;
			}
			else if (collideType == SPHERE_VS_SPHERE)
			{
				// Same rule in 3D. Height changes only when the responder is not flagged to stay
				// on the ground.
				if (me.getWeight() > collider.getWeight())
				{
					responder = collider;
					mResponder = mCollider;
					fDiffX = mCollider[12] - mMe[12];
					fDiffY = mCollider[13] - mMe[13];
					fDiffZ = mCollider[14] - mMe[14];
				}
				else
				{
					responder = me;
					mResponder = mMe;
					fDiffX = mMe[12] - mCollider[12];
					fDiffY = mMe[13] - mCollider[13];
					fDiffZ = mMe[14] - mCollider[14];
				}
				
				fDist = (float)Math.sqrt(fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ);
				if (fDist == 0.0f)
				{
					// avoid dividing by zero, push along y
					fDiffX = 0;
					fDiffY = 0.01f;
					fDiffZ = 0;
					fDist = 0.01f;
				}
				
				fDistPush = (fMyRadius + collider.getGeom().fRadius) - fDist;
				mResponder[12] += (fDiffX / fDist) * fDistPush;
				mResponder[13] += (fDiffY / fDist) * fDistPush;
				
				if (!responder.isFlagEnabled(Entity.FLAG_ALWAYS_ON_GROUND))
					mResponder[14] += (fDiffZ / fDist) * fDistPush;
			}
			else
			{	
				// In box-sphere cases the push starts at the sphere radius. The direction vector
				// and the flip are arranged so the responder moves away from the other entity.
				if (me.getWeight() > collider.getWeight())
				{
					responder = collider;
					mResponder = mCollider;
					bFlipCollision = true;
				}
				else
				{
					responder = me;
					mResponder = mMe;
					bFlipCollision = false;
				}
				
				if (collideType == OBB_VS_SPHERE)
				{
					fDistPush = collider.getGeom().fRadius;
					fDiffX = vPosClosest.x - mCollider[12];
					fDiffY = vPosClosest.y - mCollider[13];
					fDiffZ = vPosClosest.z - mCollider[14];
				}
				else
				{
					fDistPush = fMyRadius;
					fDiffX = mMe[12] - vPosClosest.x;
					fDiffY = mMe[13] - vPosClosest.y;
					fDiffZ = mMe[14] - vPosClosest.z;
				}
				
				// Outside the box, a sphere of radius 2 whose centre is 0.5 from the surface moves
				// 1.5 outward. Inside, the push is the radius plus the depth, so a centre about
				// 0.51 inside with radius 2 moves about 2.51 and ends 2 beyond the face.
				fDist = (float)Math.sqrt(fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ);
				if (bInsideOBB)
					fDistPush = -(fDistPush + fDist);
				else
					fDistPush -= fDist;
				
				if (bFlipCollision)
					fDistPush *= -1.0f;
				
				mResponder[12] += (fDiffX / fDist) * fDistPush;
				mResponder[13] += (fDiffY / fDist) * fDistPush;
				
				if (!responder.isFlagEnabled(Entity.FLAG_ALWAYS_ON_GROUND))
					mResponder[14] += (fDiffZ / fDist) * fDistPush;
			}
			
			// onMoved and onCollision are called on me even when it was the collider that moved.
			me.onMoved();
			me.onCollision(collider);
		}
		
		// check static world geometry
		WorldCollideRec worldCollideRec = m_WorldCollideRec;
		// World geometry collision runs whether or not an entity collision happened, and works
		// directly on the mover's matrix array.
		worldCollideRec.entity = me;
		worldCollideRec.mLocal = mMe;
		worldCollideRec.fRadius2d = fMyRadius2d;
		worldCollideRec.gridMask = me.m_GridCollideMask;
		worldCollideRec.bCollide = false;
		m_WorldGrid.collideWorld(worldCollideRec);
		
		Profiler.Finish(Profiler.ENTRY_RESOLVE_COLLISIONS);
	}
	
	/**
	 * Counts only enemy planes and tanks.
	 */
	public final int getNumSpawned()
	{
		return m_EnemyPlanes.size() + m_EnemyTanks.size();
	}
	
	/**
	 * Only tank-spawner buildings react. The nearest spawner within 100 units in 2D has its alive
	 * flag cleared, and no spawner in range means nothing happens.
	 */
	public final void onEntityExplode(Entity entity)
	{
		if (entity.getRTTI() == Entity.RTTI_BUILDING)
		{
			switch (entity.getType())
			{
			case Building.TYPE_TANK_SPAWNER: case Building.TYPE_TANK_SPAWNER1:
			case Building.TYPE_TANK_SPAWNER2:
			{
				float[] mBuilding = entity.getLocal().getArray();
				
				// release the closest spawner near this building
				Entity closest = m_Spawners.findClosest2d(mBuilding[12], mBuilding[13], 100.0f);
				if (closest != null)
					closest.clearFlags(Entity.FLAG_ALIVE);
			}
			break;
			}
		}
	}
	
	public final void onUpdate(int tick) 
	{
		// The player updates first, then enemies, effects, bullets and static pools; pickups are
		// checked after that and the camera updates last, so it sees this tick's final positions.
		Player player = GameMode.Instance.getPlayer();
		
		Profiler.Start(Profiler.ENTRY_UPDATE_PLAYER);
		player.onUpdate(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_PLAYER);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_VEHICLES);
		m_EnemyTanks.update(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_VEHICLES);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_PLANES);
		m_EnemyPlanes.update(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_PLANES);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_TOWERS);
		m_EnemyTowers.update(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_TOWERS);
		
		m_EnemyTrucks.update(tick);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_EXPLODINGS);
		m_Exploding.update(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_EXPLODINGS);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_PARTICLES);
		m_Particles.update(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_PARTICLES);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_BULLETS);
		m_EnemyBullets.update(tick);
		m_PlayerBullets.update(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_BULLETS);

		Profiler.Start(Profiler.ENTRY_UPDATE0);
		m_Buildings.update(tick);
		m_Obstacles.update(tick);
		m_Spawners.update(tick);
		m_Pickups.update(tick);
		
		int i, n;
		Pickup pickup;
		
		// Each pickup is tested against the player with a sphere overlap after all pools have
		// updated.
		n = m_Pickups.size();
		for (i=0; i<n; i++)
		{
			pickup = (Pickup)m_Pickups.get(i);
			if (pickup.collideSphereWithSphere(player))
				pickup.onPickup(player);
		}
		Profiler.Finish(Profiler.ENTRY_UPDATE0);
		
		Profiler.Start(Profiler.ENTRY_UPDATE_CAMERA);
		Camera.GetActive().onUpdate(tick);
		Profiler.Finish(Profiler.ENTRY_UPDATE_CAMERA);
	}
	
	/**
	 * Pushes fog, clear colour, sun and ambient state, culls world meshes against three camera
	 * planes, then queues the skybox and every entity pool except spawners.
	 */
	public final void onRender(RenderJob rJob) 
	{
		Profiler.Start(Profiler.ENTRY_RENDER);
		rJob.pushFog(m_vFogColor, FOG_START, FOG_END);
		rJob.pushClearColor(m_vSkyColor);
		rJob.pushSunDir(m_vDirSun0);
		rJob.pushSceneAmbient(m_vSceneAmbient);
		
		// world meshes
		int i;
		float[] vMin, vMax;
		Plane plane;
		int numCulled = 0;
		int numRendered = 0;
		Camera camera = rJob.m_Camera;
		
		float lx, ly, lz, ld;
		float rx, ry, rz, rd;
		float nx, ny, nz, nd;
		
		// The left, right and near planes are copied into locals. Only these three are tested.
		plane = camera.getPlane(Camera.Plane_Left);
		lx = plane.e[0];
		ly = plane.e[1];
		lz = plane.e[2];
		ld = plane.e[3];
		
		plane = camera.getPlane(Camera.Plane_Right);
		rx = plane.e[0];
		ry = plane.e[1];
		rz = plane.e[2];
		rd = plane.e[3];
		
		plane = camera.getPlane(Camera.Plane_Near);
		nx = plane.e[0];
		ny = plane.e[1];
		nz = plane.e[2];
		nd = plane.e[3];
		
		float px, py, pz;
		
		for (i=0; i<m_NumWorldMeshes; i++)
		{
			Mesh mesh = m_WorldMeshes[i];
			vMin = mesh.vMin;
			vMax = mesh.vMax;
			
			// test the box corner furthest along each plane normal
			if (lx >= 0) px = vMax[0]; else px = vMin[0];
			// The box corner furthest along the plane normal is tested. If even that corner has
			// negative distance, the whole box is outside. With normal (1, 0, 0), d = -10 and x in
			// [0, 5], the corner gives 5 - 10 = -5, so the mesh is culled.
			if (ly >= 0) py = vMax[1]; else py = vMin[1];
			if (lz >= 0) pz = vMax[2]; else pz = vMin[2];
			
			if (lx*px + ly*py + lz*pz + ld < 0)
			{
				numCulled++;
				continue;
			}
			
			if (rx >= 0) px = vMax[0]; else px = vMin[0];
			if (ry >= 0) py = vMax[1]; else py = vMin[1];
			if (rz >= 0) pz = vMax[2]; else pz = vMin[2];
			
			if (rx*px + ry*py + rz*pz + rd < 0)
			{
				numCulled++;
				continue;
			}
			
			if (nx >= 0) px = vMax[0]; else px = vMin[0];
			if (ny >= 0) py = vMax[1]; else py = vMin[1];
			if (nz >= 0) pz = vMax[2]; else pz = vMin[2];
	
			if (nx*px + ny*py + nz*pz + nd < 0)
			{
				numCulled++;
				continue;
			}
			
			// World meshes are pushed with false; skybox meshes below are pushed with true and
			// never culled.
			rJob.pushMesh(mesh, false);
			numRendered++;
		}
		
		// debug stats
		if (m_NumCulled != numCulled || m_NumRendered != numRendered)
		{
			// Prints only when the counts change from the previous frame.
			Debug.Println("Culled: " + numCulled + " Rendered: " + numRendered);
			m_NumCulled = numCulled;
			m_NumRendered = numRendered;
		}
		
		// skybox
		for (i=0; i<m_NumSkyboxMeshes; i++)
			rJob.pushMesh(m_SkyboxMeshes[i], true);
		
		// entities
		m_EnemyTanks.render(rJob);
		// Entities are queued after the world and skybox. Spawners are updated in onUpdate but
		// never rendered.
		m_EnemyPlanes.render(rJob);
		m_EnemyTowers.render(rJob);
		m_EnemyTrucks.render(rJob);
		m_EnemyBullets.render(rJob);
		m_PlayerBullets.render(rJob);
		m_Buildings.render(rJob);
		m_Obstacles.render(rJob);
		m_Pickups.render(rJob);
		m_Exploding.render(rJob);
		m_Particles.render(rJob);
		
		Profiler.Finish(Profiler.ENTRY_RENDER);		
	}	
}
